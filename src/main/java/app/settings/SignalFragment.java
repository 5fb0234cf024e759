/*
 * Draws the latest spectrum the detector service has published on the Signal tab. While the
 * fragment is resumed, a main-thread Runnable runs every 500 ms and turns EventLogUtils.spectrum
 * into a red line chart over kHz, with the y range pinned between the published level bounds. The
 * service rewrites those static fields on its own ticks, so each refresh shows whatever the last
 * measurement left. Before the first measurement the spectrum is null and nothing is drawn.
 */
package app.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norritix.serge.ultrasounddetector.R;

import java.util.Collections;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

import system.AppUtils;
import system.EventLogUtils;

/**
 * The Signal tab: the current spectrum, kHz against level within the level bounds, refreshed while shown.
 */
public class SignalFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LineChartView chart;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showSpectrum();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_signal, container, false);
        chart = (LineChartView) rootView.findViewById(R.id.chartSignal);
        // Zoom is off so the viewport that showSpectrum sets stays the one shown.
        chart.setZoomEnabled(false);
        return rootView;
    }

    private void showSpectrum() {
        if (EventLogUtils.spectrum == null) {
            return;
        }
        // The frequency bounds are in Hz and divided by 1000 so the x axis runs in kHz; for
        // example, 17011 to 22050 Hz becomes 17.011 to 22.05.
        Line line = new Line(EventLogUtils.buildChartEntries(EventLogUtils.spectrum,
                (float) EventLogUtils.spectrumFreqMin / 1_000, (float) EventLogUtils.spectrumFreqMax / 1_000))
                .setColor(ChartUtils.COLOR_RED).setHasPoints(false);
        LineChartData data = new LineChartData(Collections.singletonList(line));
        int unit = AppUtils.getSelectionIndex(getActivity(), "LEVEL_UNIT", R.array.level_unit, 1);
        data.setAxisXBottom(new Axis().setName(getString(R.string.text_khz)));
        data.setAxisYLeft(new Axis().setName(getString(unit > 0 ? R.string.text_level_dbspl : R.string.text_level_dbfs)));
        data.setBaseValue(EventLogUtils.spectrumLevelMin);
        chart.setLineChartData(data);
        // Left and right come from the data's maximum viewport, while top and bottom are replaced
        // by the level bounds, so the y range stays fixed from one refresh to the next instead of
        // following the data. For dBFS the range runs from 0 at the top down to minus the dynamic
        // range. Setting both the maximum and the current viewport keeps the visible range equal
        // to that range.
        Viewport viewport = new Viewport(chart.getMaximumViewport());
        viewport.set(viewport.left, EventLogUtils.spectrumLevelMax, viewport.right, EventLogUtils.spectrumLevelMin);
        chart.setMaximumViewport(viewport);
        chart.setCurrentViewport(viewport);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws at once; the runnable then reschedules itself every 500 ms until onPause removes
        // it.
        handler.post(refresh);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }
}
