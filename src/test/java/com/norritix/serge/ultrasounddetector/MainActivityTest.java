/*
 * Robolectric tests of the main activity as a whole. A simulated tone is set as the microphone
 * source through ShadowAudioRecord. The tests check the detector readouts, the spectrum chart, the
 * two log dialogs and the menu dialogs. They also cover the help activity, the microphone
 * permission answer, and whether measuring goes on after the activity pauses. Time is advanced
 * with run(), and tabs change only through the TabLayout.
 */
package com.norritix.serge.ultrasounddetector;

import static host.AppLauncher.deliverIntents;
import static host.AppLauncher.run;
import static host.AppLauncher.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import lecho.lib.hellocharts.view.LineChartView;
import microphone.ToneMicrophone;
import service.HeavyService;
import system.CViewPager;
import system.EventLogUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void selectTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(position).select();
        run(600);
    }

    /** The row layout that the latest log dialog's list uses, told by a view only it has. */
    private static boolean logRowHas(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        // Passing a null convertView makes the adapter build a new row 0, so the check needs at
        // least one log entry.
        return list.getAdapter().getView(0, null, list).findViewById(id) != null;
    }

    @Test
    public void tabsShowTheDetectorTheSpectrumAndTheLog() {
        MainActivity activity = startApp(20_000).get();
        run(1_000);
        assertEquals("Ultrasound", text(activity, R.id.textDetectState));
        // The bracketed value matches 44100 minus the detected frequency: 44100 - 20000 = 24100,
        // shown as 24.1 kHz.
        assertEquals("20.0 kHz (24.1 kHz)", text(activity, R.id.textDetectFreq));
        assertTrue(text(activity, R.id.textDetectLevel).endsWith(" dB SPL"));
        // Replacing the source with a 0 Hz tone lets the next second of measuring report no
        // ultrasound.
        ShadowAudioRecord.setSourceProvider(new ToneMicrophone(0));
        run(1_000);
        assertEquals("No ultrasound", text(activity, R.id.textDetectState));
        activity.findViewById(R.id.buttonLog).performClick();
        run(100);
        // The log button on the detector tab uses rows containing textViewFreq. The share button
        // on tab 3 uses rows containing textViewEvent.
        assertTrue(logRowHas(R.id.textViewFreq));

        selectTab(activity, 2);
        LineChartView chart = (LineChartView) activity.findViewById(R.id.chartSignal);
        // The chart holds one point per spectrum bin, and its lowest level is spectrumLevelMin.
        assertEquals(EventLogUtils.spectrum.length, chart.getLineChartData().getLines().get(0).getValues().size());
        assertEquals(EventLogUtils.spectrumLevelMin, chart.getMaximumViewport().bottom, 0.001);

        selectTab(activity, 3);
        activity.findViewById(R.id.buttonShareLog).performClick();
        run(100);
        assertTrue(logRowHas(R.id.textViewEvent));

        // Swiping is off: the pager takes no touch, only the tabs change the page.
        CViewPager pager = (CViewPager) activity.findViewById(R.id.viewpager);
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void menuOpensAboutPolicyAndHelp() {
        MainActivity activity = startApp(0).get();
        // The about dialog's message must contain the app name with its version.
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString()
                .contains("Ultrasound Detector 1.0"));
        shadowOf(activity).clickMenuItem(R.id.menu_policy);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().startsWith("Privacy policy"));

        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Builds the help activity from the intent that the menu started.
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        ViewGroup pages = (ViewGroup) helpActivity.findViewById(R.id.help_layout);
        assertEquals(8, pages.getChildCount());
        // The help layout has eight children; the last is a WebView whose loaded data names the
        // app and version.
        assertTrue(shadowOf((WebView) pages.getChildAt(7)).getLastLoadData().data.contains("Ultrasound Detector 1.0"));
        // No assertion follows: choosing this menu item and running on must not throw.
        shadowOf(helpActivity).clickMenuItem(R.id.menu_help7);
        run(100);
    }

    @Test
    public void grantedMicrophoneRestartsTheAudio() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's first permission request is for RECORD_AUDIO.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.RECORD_AUDIO));
        while (shadowOf(application).getNextStartedService() != null) {
            // only the intents after the answer count
        }
        // Answers request code 1 with a grant, which must send ACTION_RESTART_AUDIO to the
        // service.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("ACTION_RESTART_AUDIO", shadowOf(application).getNextStartedService().getAction());
    }

    @Test
    public void hiddenAppMeasuresOnlyInBackgroundMode() {
        ActivityController<MainActivity> controller = startApp(20_000);
        run(500);
        controller.pause();
        // Without background mode, pausing leaves deliverIntents nothing to return and the state
        // at 0.
        assertNull(deliverIntents());
        assertEquals(0, HeavyService.state);

        controller = startApp(20_000);
        selectTab(controller.get(), 1);
        // The background checkbox on the options tab is ticked before pausing, so the service is
        // expected to stay and hold a wake lock.
        controller.get().findViewById(R.id.checkBackground).performClick();
        controller.pause();
        HeavyService service = deliverIntents();
        assertNotNull(service);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Clearing the state here means the 6 seen afterwards can only come from a measurement
        // made after the pause.
        HeavyService.state = 0;
        run(2_500); // the background interval, 2 s
        assertEquals(6, HeavyService.state);
    }
}
