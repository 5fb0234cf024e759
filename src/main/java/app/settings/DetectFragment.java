/*
 * Shows the detector's live result on the Detect tab. While the fragment is resumed, a main-thread
 * Runnable reads the static fields HeavyService.state and AppSettings.freq, freqMirror and level
 * every 250 ms and writes them into the three TextViews found in onCreateView. onResume starts
 * that loop and onPause removes it, so the views are touched only between those two calls.
 */
package app.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritix.serge.ultrasounddetector.R;

import java.util.Locale;

import audio.AppSettings;
import service.HeavyService;
import system.AppUtils;
import system.EventLogUtils;

/**
 * The Detect tab: the detector's state, frequency with its mirror and level, refreshed while shown.
 */
public class DetectFragment extends Fragment {

    /**
     * Bound to the main looper so the refresh runs on the UI thread, where the TextViews may be
     * changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView stateText, freqText, levelText;

    /**
     * Reposts itself after each run, so the single post from onResume keeps it going until onPause
     * removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showDetector();
            handler.postDelayed(this, 250);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_detect, container, false);
        stateText = (TextView) rootView.findViewById(R.id.textDetectState);
        freqText = (TextView) rootView.findViewById(R.id.textDetectFreq);
        levelText = (TextView) rootView.findViewById(R.id.textDetectLevel);
        rootView.findViewById(R.id.buttonLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogUtils.showLogDialog(getActivity(), 1);
            }
        });
        return rootView;
    }

    private void showDetector() {
        // Only state 6 counts as ultrasound; any other state, including the 0 the service sets
        // when it is destroyed, shows the no-ultrasound text and a dash.
        boolean ultrasound = HeavyService.state == 6;
        stateText.setText(ultrasound ? R.string.text_us : R.string.text_no_us);
        // Hz are divided by 1000: a 19000 Hz peak at 44100 Hz reads "19.0 kHz (25.1 kHz)", since
        // the mirror is 44100 - 19000 = 25100.
        freqText.setText(ultrasound ? String.format(Locale.US, "%.1f kHz (%.1f kHz)",
                AppSettings.freq / 1000, AppSettings.freqMirror / 1000) : "-");
        // Index 1 is the default; any index above 0 gets the dB SPL label, and the number itself
        // already carries the service's offset.
        int unit = AppUtils.getSelectionIndex(getActivity(), "LEVEL_UNIT", R.array.level_unit, 1);
        levelText.setText(String.format(Locale.US, "%.1f %s", AppSettings.level,
                getString(unit > 0 ? R.string.text_dbspl : R.string.text_dbfs)));
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }
}
