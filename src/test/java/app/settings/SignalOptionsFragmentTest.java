/*
 * Robolectric tests of the options tab, tab index 1 of MainActivity. Each test starts the app,
 * opens that tab and changes its widgets. It then selects another tab and checks what was saved
 * through AppUtils, the dialogs and toasts shown, and the service actions requested. Service
 * requests pile up in Robolectric's started-service queue until startedActions() drains them, so
 * the order of those calls decides which requests an assertion sees.
 */
package app.settings;

import static host.AppLauncher.run;
import static host.AppLauncher.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norritix.serge.ultrasounddetector.MainActivity;
import com.norritix.serge.ultrasounddetector.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import audio.AppSettings;
import system.AppUtils;
import system.EventLogUtils;

@RunWith(RobolectricTestRunner.class)
public class SignalOptionsFragmentTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void openOptions() {
        // Every test begins on the options tab of a freshly started activity.
        // bluetoothDetectorKeyLeavesTheOptionsWorking starts a second one after changing a
        // setting.
        activity = startApp(0).get();
        run(500);
        showTab(1);
    }

    private void showTab(int position) {
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(position).select();
        // Gives the page switch, and whatever the fragments do when shown or left, 600 ms of app
        // time to complete before assertions run.
        run(600);
    }

    private Spinner spinner(int id) {
        return (Spinner) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the queued service intents as it reads them, so each call returns only the requests
     * made since the previous call, or since the app started.
     */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void defaultsLoadAndChangesSaveOnLeavingTheTab() {
        // Defaults expected with nothing stored: LOW_FREQ 17000 shown as text, and the listed
        // spinner positions.
        assertEquals(17_000, AppUtils.getInt(context, "LOW_FREQ"));
        assertEquals("17000", text(R.id.editTextFreq));
        assertEquals(1, spinner(R.id.spinnerForegroundSpeed).getSelectedItemPosition());
        assertEquals(2, spinner(R.id.spinnerDynamicRange).getSelectedItemPosition());
        assertEquals(1, spinner(R.id.spinnerLevelUnit).getSelectedItemPosition());
        assertEquals(2, spinner(R.id.spinnerAlarmDelay).getSelectedItemPosition());
        assertTrue(activity.findViewById(R.id.spinnerFreqMatching).isEnabled());
        assertFalse(activity.findViewById(R.id.spinnerBackgroundSpeed).isEnabled());

        // Choosing a sound plays a preview at once, before any save; tone type 28 is what the test
        // expects for position 1.
        spinner(R.id.spinnerSound).setSelection(1);
        run(100);
        assertEquals(28, ShadowToneGenerator.getPlayedTones().get(0).type()); // the preview
        // An alarm delay of position 0 turns the frequency-matching choice off.
        spinner(R.id.spinnerAlarmDelay).setSelection(0);
        run(100);
        assertFalse(activity.findViewById(R.id.spinnerFreqMatching).isEnabled());
        spinner(R.id.spinnerFftSize).setSelection(2);
        spinner(R.id.spinnerSampleRate).setSelection(1);
        // Nothing is written while the tab is open; leaving it stores the FFT size and sound
        // selections.
        showTab(2);
        assertEquals(2, AppUtils.getInt(context, "FFT_SIZE"));
        assertEquals(1, AppUtils.getInt(context, "SOUND_TYPE"));
        run(1_000);
        // Sample-rate position 1 stands for 48000 Hz once the change has taken effect after
        // leaving the tab.
        assertEquals(48_000, AppSettings.sampleRate);
        // 2048 bins of 48000 Hz: from bin 726 (17000 Hz) to bin 1024 (Nyquist)
        assertEquals(1024 - 726, EventLogUtils.spectrum.length);

        showTab(1);
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle(); // nothing changed: no restart
        assertFalse(startedActions().contains("ACTION_RESTART_AUDIO"));
    }

    @Test
    public void lowFrequencyIsClampedWithAWarning() {
        ((EditText) activity.findViewById(R.id.editTextFreq)).setText("500");
        showTab(2);
        assertEquals(1_000, AppUtils.getInt(context, "LOW_FREQ"));
        assertEquals(context.getString(R.string.text_audio_wrong),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        showTab(1);
        assertEquals("1000", text(R.id.editTextFreq));
        ((EditText) activity.findViewById(R.id.editTextFreq)).setText("30000");
        showTab(2);
        // 30000 is over the upper bound the test expects, and 21550 is stored.
        assertEquals(21_550, AppUtils.getInt(context, "LOW_FREQ"));
    }

    @Test
    public void sensitivityStepsShowTheirDecibelsWithinBounds() {
        ((EditText) activity.findViewById(R.id.editTextFreq)).setText("9000");
        // The button press must not reset the typed frequency: the field still reads 9000, and the
        // value is saved as well.
        activity.findViewById(R.id.buttonInc0).performClick(); // keeps the unsaved edit
        assertEquals("9000", text(R.id.editTextFreq));
        assertEquals(9_000, AppUtils.getInt(context, "LOW_FREQ"));
        activity.findViewById(R.id.buttonInc0).performClick();
        // Starting from 0, two presses give +12dB, so one step is 6 dB.
        assertEquals("+12dB", text(R.id.textSensitivity));
        for (int i = 0; i < 13; i++) {
            activity.findViewById(R.id.buttonDec0).performClick();
        }
        // Thirteen presses down from +2 would reach -11, but the value stops at -10, shown as
        // -60dB. Ten presses up then return to 0dB.
        assertEquals("-60dB", text(R.id.textSensitivity));
        assertEquals(-10, AppUtils.getInt(context, "SENSITIVITY_ADJUSTMENT"));
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.buttonInc0).performClick();
        }
        assertEquals("0dB", text(R.id.textSensitivity));
    }

    @Test
    public void bluetoothDetectorKeyLeavesTheOptionsWorking() {
        // Stores the key, then starts a new activity so the options load with it set.
        AppUtils.putInt(context, "JAMMER_US_DETECTOR_BLUETOOTH", 1);
        activity = startApp(0).get();
        run(500);
        showTab(1);
        assertEquals(2, spinner(R.id.spinnerDynamicRange).getSelectedItemPosition());
        spinner(R.id.spinnerLevelUnit).setSelection(0);
        run(100);
        // Level-unit position 0 disables the microphone calibration field.
        assertFalse(activity.findViewById(R.id.editCalibrationMic).isEnabled());
    }

    @Test
    public void defaultsDialogResetsSettingsAndKeepsTheLog() {
        AppUtils.putInt(context, "LOW_FREQ", 5_000);
        AppUtils.putInt(context, "SOUND", 1);
        AppUtils.putInt(context, "EVENT_LOG_SIZE", 3);
        // The negative answer keeps every stored value and reports text_nothing_changed in a
        // toast.
        activity.findViewById(R.id.buttonDefault).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(100);
        assertEquals(context.getString(R.string.text_nothing_changed), ShadowToast.getTextOfLatestToast());
        assertEquals(5_000, AppUtils.getInt(context, "LOW_FREQ"));

        // Drains the requests made so far, so the check at the end sees only those caused by the
        // reset.
        startedActions();
        activity.findViewById(R.id.buttonDefault).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive answer restores LOW_FREQ and SOUND to their defaults but keeps
        // EVENT_LOG_SIZE. It also asks the service to restart audio and leave background mode.
        assertEquals(17_000, AppUtils.getInt(context, "LOW_FREQ"));
        assertEquals(0, AppUtils.getInt(context, "SOUND"));
        assertEquals(3, AppUtils.getInt(context, "EVENT_LOG_SIZE"));
        assertTrue(startedActions().containsAll(List.of("ACTION_RESTART_AUDIO", "ACTION_BACKGROUND_OFF")));
    }
}
