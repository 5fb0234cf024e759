/*
 * Robolectric tests of EventLogUtils. They cover how detection states become numbered log slots
 * and how the log dialog lists and clears them. They also cover the item details with next and
 * previous browsing and the saved spectrum chart, sharing as HTML, CSV or both through content
 * URIs, and the saved location fix. log() sets HeavyService.state before calling logEvent, so the
 * service's state and the logged state agree. Slots are keyed by suffixes counting up from 100000.
 */
package system;

import static host.AppLauncher.run;
import static host.AppLauncher.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norritix.serge.ultrasounddetector.R;

import java.util.ArrayList;

import lecho.lib.hellocharts.view.LineChartView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import audio.AppSettings;
import service.HeavyService;

@RunWith(RobolectricTestRunner.class)
public class EventLogUtilsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() {
        activity = startApp(0).get();
        run(200);
        AppUtils.putInt(context, "EVENT_LOG", 0); // the service logs nothing of its own here
    }

    private void log(int state) {
        HeavyService.state = state;
        EventLogUtils.logEvent(context, state);
    }

    private AlertDialog latestDialog() {
        run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ListView openLog(int comma) {
        // comma is passed as it stands; with 1 the frequency column shows kHz with one decimal, as
        // in "20.0 (24.1)".
        EventLogUtils.showLogDialog(activity, comma);
        ListView list = (ListView) latestDialog().findViewById(R.id.listView);
        // Measuring and laying out the list makes it create its child rows, so getChildAt works
        // without a window.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    @Test
    public void episodesTakeTheirOwnSlotsAndClearEmptiesTheLog() throws Exception {
        log(6);
        log(0);
        // The pause ensures the second episode's start time is later than the first's.
        Thread.sleep(5);
        log(6);
        // A repeated 6 does not open a new slot. Only the change back from 0 does, so the two
        // episodes take 100000 and 100001.
        log(6);
        log(0);
        assertEquals(2, AppUtils.getInt(context, "EVENT_LOG_SIZE"));
        for (int number : new int[] {100000, 100001}) {
            assertEquals(1, AppUtils.getInt(context, "EVENT_LOG_FINISHED" + number));
            assertTrue(AppUtils.getLong(context, "EVENT_LOG_TIME_STOP" + number)
                    > AppUtils.getLong(context, "EVENT_LOG_TIME_START" + number));
        }
        assertTrue(AppUtils.getLong(context, "EVENT_LOG_TIME_START100001")
                > AppUtils.getLong(context, "EVENT_LOG_TIME_START100000"));

        assertEquals(2, openLog(0).getAdapter().getCount());
        // Clear asks for confirmation first, and only Yes empties the log.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Clear
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Yes
        run(100);
        assertEquals(0, AppUtils.getInt(context, "EVENT_LOG_SIZE"));
    }

    @Test
    public void itemsOpenTheirDetailsAndSavedSpectrum() {
        AppUtils.putInt(context, "GET_SPECTRUM", 1);
        AppSettings.freq = 20_000;
        AppSettings.freqMirror = 24_100;
        AppSettings.level = 99.5f;
        // Spectrum values are stored in tenths of a dB: -200 is drawn as -20. Level min and max
        // bound the chart's viewport.
        EventLogUtils.spectrum = new int[] {-500, -200, -400};
        EventLogUtils.spectrumFreqMin = 17_000;
        EventLogUtils.spectrumFreqMax = 20_000;
        EventLogUtils.spectrumLevelMin = 40;
        EventLogUtils.spectrumLevelMax = 120;
        log(6);
        log(0);
        // 6, 0, 6 gives a finished first episode and a second that is still running.
        log(6);

        ListView list = openLog(1);
        TextView freq = list.getChildAt(0).findViewById(R.id.textViewFreq);
        assertEquals("20.0 (24.1)", freq.getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog item = latestDialog();
        TextView number = (TextView) item.findViewById(R.id.textViewNumber);
        assertEquals("99.5 dB SPL", ((TextView) item.findViewById(R.id.textViewParam3)).getText().toString());
        item.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Next
        // The running episode shows text_jammer_now in place of a stop time.
        assertEquals("2", number.getText().toString());
        assertEquals(activity.getString(R.string.text_jammer_now),
                ((TextView) item.findViewById(R.id.textViewStop)).getText().toString());
        // Next from the last item wraps to the first, and Prev from the first wraps to the last.
        item.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Next wraps
        assertEquals("1", number.getText().toString());
        item.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Prev wraps
        assertEquals("2", number.getText().toString());

        item.findViewById(R.id.buttonSpectrum).performClick();
        LineChartView chart = (LineChartView) latestDialog().findViewById(R.id.chartSA);
        assertEquals(3, chart.getLineChartData().getLines().get(0).getValues().size());
        assertEquals(-20, chart.getLineChartData().getLines().get(0).getValues().get(1).getY(), 0.001);
        assertEquals(120, chart.getMaximumViewport().top, 0.001);
        assertEquals(40, chart.getMaximumViewport().bottom, 0.001);
    }

    @Test
    public void shareWritesTheChosenFormats() throws Exception {
        AppUtils.putInt(context, "GET_SPECTRUM", 1);
        EventLogUtils.spectrum = new int[] {-500, -200};
        EventLogUtils.spectrumFreqMin = 20_000;
        EventLogUtils.spectrumFreqMax = 22_000;
        log(6);
        String[] extensions = {".html", ".csv"};
        // Choice 0 writes HTML only, 1 CSV only, 2 both, HTML first; extensions are looked up by
        // these indexes.
        int[][] formats = {{0}, {1}, {0, 1}};
        for (int format = 0; format < 3; format++) {
            openLog(0);
            latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Share
            ListView choices = latestDialog().getListView();
            choices.performItemClick(null, format, 0);
            Intent chooser = null;
            // The chooser may start later than the click, so this polls up to 200 times at 20 ms,
            // four seconds in all.
            for (int i = 0; i < 200 && chooser == null; i++) {
                Thread.sleep(20);
                chooser = shadowOf(context).getNextStartedActivity();
            }
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(formats[format].length, uris.size());
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                assertEquals("content", uri.getScheme()); // a file: URI crashes the share from Android 7
                assertTrue(uri.getPath().endsWith(extensions[formats[format][i]]));
                String text = new String(context.getContentResolver().openInputStream(uri).readAllBytes());
                // The first file of choices 0 and 2 is HTML, with the entry number in a table
                // cell. Every other file is CSV, where the number sits between semicolons.
                assertTrue(text, text.contains(i == 0 && format != 1 ? "<td>1</td>" : ";1;"));
                if (uri.getPath().endsWith(".csv")) {
                    // Two bins from 20000 to 22000 Hz are 1000 Hz apart, giving 20.0 and 21.0 kHz.
                    // The stored -500 and -200 appear as -50.0 and -20.0.
                    assertTrue(text, text.contains("Spectrum: Frequency (KHz);20.0;21.0;"));
                    assertTrue(text, text.contains("Spectrum: Level (dB SPL);-50.0;-20.0;"));
                }
            }
        }
    }

    @Test
    public void locationFixIsSavedAndShown() {
        AppUtils.putInt(context, "GET_LOCATION", 1);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        log(6);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        location.setAccuracy(12);
        shadowOf(manager).simulateLocation(location);
        run(1_500);
        // A received fix is saved as IS_LOCATION 2, with its coordinates, under the episode's
        // slot.
        assertEquals(2, AppUtils.getInt(context, "EVENT_LOG_IS_LOCATION100000"));
        assertEquals(48.5, AppUtils.getFloat(context, "EVENT_LOG_LATITUDE100000"), 0.001);

        ListView list = openLog(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog item = latestDialog();
        assertEquals("Lat= 48.5\nLong= 2.25\nAcc= 12 m",
                ((TextView) item.findViewById(R.id.textViewMap)).getText().toString());
        assertEquals(View.GONE, item.findViewById(R.id.layoutAddress).getVisibility()); // no address known

        // A provider that turns off answers with no location.
        log(0);
        log(6);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        run(1_500);
        // The second episode's slot records 1, not 2, when no fix arrives.
        assertEquals(1, AppUtils.getInt(context, "EVENT_LOG_IS_LOCATION100001"));
    }
}
