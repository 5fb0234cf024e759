package app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norritix.serge.ultrasounddetector.R;

import system.EventLogUtils;

/**
 * The Transfer tab: opens the event log by event type, whose Share exports it as HTML and CSV.
 */
public class TransferFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_transfer, container, false);
        rootView.findViewById(R.id.buttonShareLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the same log dialog as the Detect tab's Log button, but with 0 where that
                // tab passes 1.
                EventLogUtils.showLogDialog(getActivity(), 0);
            }
        });
        return rootView;
    }
}
