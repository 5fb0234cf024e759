/*
 * Binds the signal-options tab's check boxes, spinners and text fields to integer values in the
 * default SharedPreferences, and sends restart or mode actions to HeavyService when saved values
 * call for them. onCreateView finds every view and wires its listeners, then loadDefaults seeds
 * first-run values and fills the views through loadPreferencesToViews. Edits go back to
 * preferences through savePreferences, which runs on pause, when the tab is hidden, and from
 * several listeners that then reload the views. The restartNeeded field carries a pending audio
 * restart between a listener and savePreferences, which sends it and clears it.
 */
package app.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norritix.serge.ultrasounddetector.R;

import audio.AppSettings;
import service.HeavyService;
import system.AppUtils;

public class SignalOptionsFragment extends Fragment {

  /**
   * Tag used for the lifecycle log lines in onCreateView and onPause.
   */
  private final String logTag = "TAB_OPTIONS_SIGNAL_US";

  /**
   * Set only at the end of onCreateView; setUserVisibleHint checks it because the view fields are
   * still null before then.
   */
  private boolean viewCreated = false;
  /**
   * Pending request to restart audio recording, ORed in by the alarm delay listener and by
   * savePreferences, and cleared once ACTION_RESTART_AUDIO is sent.
   */
  private boolean restartNeeded = false;

  private View rootView;
  private CheckBox logCheckBox, spectrumCheckBox, freqCorrectionCheckBox;
  private CheckBox vibrationCheckBox, soundCheckBox, backgroundCheckBox;
  private CheckBox keepAwakeCheckBox, locationCheckBox;
  private EditText calibrationEdit, lowFreqEdit;
  private Spinner dynamicRangeSpinner, sampleRateSpinner, fftSizeSpinner;
  private Spinner sourceSpinner, levelUnitSpinner, freqMatchingSpinner;
  private Spinner soundSpinner, foregroundSpeedSpinner, backgroundSpeedSpinner, alarmDelaySpinner;
  /**
   * Set from getActivity() in onCreateView and used by every preference read and service start
   * that follows.
   */
  private Context context;
  private TextView sensitivityText;

  /**
   * Copies stored values into the views: booleans are stored as ints where any value above 0 means
   * checked, and spinner positions come from AppUtils.getSelectionIndex, with a default index
   * where one is given. It also recomputes which dependent controls are enabled, so callers run it
   * after any save that changes those links.
   */
  private void loadPreferencesToViews() {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    logCheckBox.setChecked(sharedPref.getInt("EVENT_LOG", 0) > 0);
    spectrumCheckBox.setChecked(sharedPref.getInt("GET_SPECTRUM", 0) > 0);
    freqCorrectionCheckBox.setChecked(sharedPref.getInt("FREQ_CORRECTION",
        0) > 0);
    vibrationCheckBox.setChecked(sharedPref.getInt("VIBRATION", 0) > 0);
    soundCheckBox.setChecked(sharedPref.getInt("SOUND", 0) > 0);
    boolean background = sharedPref.getInt("BACKGROUND", 0) > 0;
    backgroundCheckBox.setChecked(background);
    soundSpinner.setSelection(AppUtils.getSelectionIndex(context,
        "SOUND_TYPE", R.array.sound));
    foregroundSpeedSpinner.setSelection(AppUtils.getSelectionIndex(context,
        "FOREGROUND2_SPEED", R.array.foreground2_speed, 1));
    backgroundSpeedSpinner.setSelection(AppUtils.getSelectionIndex(context,
        "BACKGROUND_SPEED", R.array.background_speed));
    // The background speed row only accepts input while background mode is stored as on.
    backgroundSpeedSpinner.setEnabled(background);
    rootView.findViewById(R.id.textBackground).setEnabled(background);
    locationCheckBox.setChecked(AppUtils.getIntPref(context, "GET_LOCATION") > 0);
    boolean keepAwake = sharedPref.getInt("KEEP_AWAKE", 0) > 0;
    keepAwakeCheckBox.setChecked(keepAwake);
    // Applies the stored keep-awake flag to the activity on every load, not only when the box is
    // clicked.
    AppUtils.setKeepScreenAwake(getActivity(), keepAwake);
    int delay = AppUtils.getSelectionIndex(context, "ALARM_DELAY", R.array.alarm_delay2, 2);
    alarmDelaySpinner.setSelection(delay);
    // Example: a stored 2 shows "+12dB", -1 shows "-6dB" and 0 shows "0dB".
    int adjustment = sharedPref.getInt("SENSITIVITY_ADJUSTMENT", 0) * 6; // each step is shown as 6 dB
    String sensitivityAdjusted = "";
    // Only positive values get an explicit plus sign, because negative numbers already carry their
    // minus.
    if (adjustment > 0) {
      sensitivityAdjusted += "+";
    }
    sensitivityAdjusted += "" + adjustment + "dB";
    sensitivityText.setText(sensitivityAdjusted);
    sampleRateSpinner.setSelection(AppUtils.getSelectionIndex(context,
        "SAMPLE_RATE", R.array.sample_rate));
    fftSizeSpinner.setSelection(AppUtils.getSelectionIndex(context,
        "FFT_SIZE", R.array.fft_size));
    // 17000 is used when LOW_FREQ is absent, the same value loadDefaults writes.
    lowFreqEdit.setText(String.valueOf(sharedPref.getInt("LOW_FREQ",
        17000)));
    calibrationEdit.setText(String.valueOf(sharedPref.getInt("DBSPL_CALIBRATION", 0)));
    dynamicRangeSpinner.setSelection(AppUtils.getSelectionIndex(context,
        "DYNAMIC_RANGE", R.array.dynamic_range2));
    int unit = AppUtils.getSelectionIndex(context,
        "LEVEL_UNIT", R.array.level_unit, 1);
    levelUnitSpinner.setSelection(unit);
    // The calibration field and its label are enabled only when the level unit is at position 1.
    rootView.findViewById(R.id.textLevelUnit).setEnabled(unit == 1);
    calibrationEdit.setEnabled(unit == 1);
    sourceSpinner.setSelection(AppUtils.getSelectionIndex(context,
        "SOURCE", R.array.source));
    freqMatchingSpinner.setSelection(AppUtils.getSelectionIndex(context,
        "FREQ_MATCHING", R.array.freq_khz_matching, 2));
    // Frequency matching is enabled only when the alarm delay index is above 0, so index 0 greys
    // it out.
    boolean enabled = delay > 0;
    rootView.findViewById(R.id.textFreqMatching).setEnabled(enabled);
    rootView.findViewById(R.id.spinnerFreqMatching).setEnabled(enabled);
  }

  /**
   * Writes every view's value back to preferences. A positive result from AppUtils.setIntPref on
   * sample rate, FFT size, source or low frequency is treated as needing an audio restart. The
   * threshold field is clamped first, and a clamp causes a reload and a warning.
   */
  private void savePreferences() {
    int correctedLowFreq, rezInt;
    boolean warning = false;

    // Event log
    AppUtils.setIntPref(context, "EVENT_LOG", logCheckBox.isChecked() ? 1 : 0);
    // Get spectrum
    AppUtils.setIntPref(context, "GET_SPECTRUM", spectrumCheckBox.isChecked() ? 1 : 0);
    // Frequency correction
    AppUtils.setIntPref(context, "FREQ_CORRECTION", freqCorrectionCheckBox.isChecked() ? 1 : 0);
    // Vibration
    AppUtils.setIntPref(context, "VIBRATION", vibrationCheckBox.isChecked() ? 1 : 0);
    // Sound
    AppUtils.setIntPref(context, "SOUND", soundCheckBox.isChecked() ? 1 : 0);
    // Sound type
    AppUtils.setIntPref(context, "SOUND_TYPE", soundSpinner.getSelectedItemPosition());
    // Background
    AppUtils.setIntPref(context, "BACKGROUND", backgroundCheckBox.isChecked() ? 1 : 0);
    // Keep screen awake
    AppUtils.setIntPref(context, "KEEP_AWAKE", keepAwakeCheckBox.isChecked() ? 1 : 0);
    // Foreground speed
    rezInt = foregroundSpeedSpinner.getSelectedItemPosition();
    // A non-zero result from setIntPref here makes HeavyService restart its foreground timer.
    rezInt = AppUtils.setIntPref(context, "FOREGROUND2_SPEED", rezInt);
    if (rezInt != 0) {
      Intent intent = new Intent(context, HeavyService.class);
      intent.setAction("ACTION_RESTART_TIMER_FOREGROUND");
      context.startService(intent);
    }
    // Background speed
    rezInt = backgroundSpeedSpinner.getSelectedItemPosition();
    AppUtils.setIntPref(context, "BACKGROUND_SPEED", rezInt);
    // Get location
    AppUtils.setIntPref(context, "GET_LOCATION", locationCheckBox.isChecked() ? 1 : 0);
    // Sample rate
    rezInt = AppUtils.setIntPref(context, "SAMPLE_RATE",
        sampleRateSpinner.getSelectedItemPosition());
    // ORed so that a restart flagged earlier, for example by the alarm delay listener, is not
    // lost.
    restartNeeded |= rezInt > 0;
    // FFT size
    rezInt = AppUtils.setIntPref(context, "FFT_SIZE", fftSizeSpinner.getSelectedItemPosition());
    restartNeeded |= rezInt > 0;
    // Microphone calibration
    rezInt = AppUtils.parseInt(calibrationEdit.getText().toString());
    AppUtils.setIntPref(context, "DBSPL_CALIBRATION", rezInt);
    // Threshold frequency
    rezInt = AppUtils.parseInt(lowFreqEdit.getText().toString());
    // Threshold frequencies below 1000 are raised to 1000 and flagged for the warning.
    if (rezInt < 1000) {
      rezInt = 1000;
      warning = true;
    }
    // The upper limit is half the sample rate held in AppSettings minus 500, so at 44100 Hz it is
    // 22050 - 500 = 21550, and an entry of 25000 is stored as 21550.
    int max = AppSettings.sampleRate / 2 - 500;
    if (rezInt > max) {
      rezInt = max;
      warning = true;
    }
    // Kept aside because rezInt is reused for the source before LOW_FREQ is written.
    correctedLowFreq = rezInt;
    // Audio source
    rezInt = AppUtils.setIntPref(context, "SOURCE", sourceSpinner.getSelectedItemPosition());
    restartNeeded |= rezInt > 0;
    rezInt = AppUtils.setIntPref(context, "LOW_FREQ", correctedLowFreq);
    restartNeeded |= rezInt > 0;
    // Frequency matching
    rezInt = freqMatchingSpinner.getSelectedItemPosition();
    AppUtils.setIntPref(context, "FREQ_MATCHING", rezInt);
    // Dynamic range
    rezInt = dynamicRangeSpinner.getSelectedItemPosition();
    AppUtils.setIntPref(context, "DYNAMIC_RANGE",rezInt);
    // Restart audio record if needed
    if (restartNeeded) {
      restartNeeded = false;
      Intent intent = new Intent(context, HeavyService.class);
      intent.setAction("ACTION_RESTART_AUDIO");
      context.startService(intent);
    }
    // Warning: correct entered settings if they were wrong
    if (warning) {
      // Reloading replaces the typed threshold with the clamped value that was stored, before the
      // warning is shown.
      loadPreferencesToViews();
      AppUtils.showWarning(context, R.string.text_warning,
          R.string.text_audio_wrong);
    }
  }

  /**
   * Tells HeavyService to turn background mode on or off to match the check box, and enables the
   * background speed row to match.
   */
  private void applyBackgroundSetting() {
    Intent intent;
    intent = new Intent(context, HeavyService.class);
    if (backgroundCheckBox.isChecked()) {
      intent.setAction("ACTION_BACKGROUND_ON");
    } else {
      intent.setAction("ACTION_BACKGROUND_OFF");
    }
    context.startService(intent);
    boolean checked = backgroundCheckBox.isChecked();
    backgroundSpeedSpinner.setEnabled(checked);
    rootView.findViewById(R.id.textBackground).setEnabled(checked);
  }

  /**
   * Writes the default values when no VIBRATION key exists yet (first run) or when reset is true,
   * then always refreshes the views.
   */
  private void loadDefaults(boolean reset) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    // The presence of VIBRATION serves as the marker that defaults were already written.
    if (!sharedPref.contains("VIBRATION") || reset) {
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putInt("FOREGROUND2_SPEED", 1);
      editor.putInt("DYNAMIC_RANGE", 2);
      editor.putInt("LEVEL_UNIT", 1);
      editor.putInt("EVENT_LOG", 1);
      editor.putInt("BACKGROUND_SPEED", 3);
      editor.putInt("SOURCE", 1);
      editor.putInt("FREQ_CORRECTION", 1);
      editor.putInt("LOW_FREQ", 17000);
      editor.putInt("FFT_SIZE", 1);
      editor.putInt("VIBRATION", 0);
      editor.apply();
      // After new defaults, both the foreground timer and audio recording are restarted so the
      // service uses them.
      Intent intent = new Intent(context, HeavyService.class);
      intent.setAction("ACTION_RESTART_TIMER_FOREGROUND");
      context.startService(intent);
      intent = new Intent(context, HeavyService.class);
      intent.setAction("ACTION_RESTART_AUDIO");
      context.startService(intent);
    }
    loadPreferencesToViews();
  }

  /**
   * Inflates the tab layout, stores each view in its field and attaches listeners. loadDefaults
   * runs last, after all fields are assigned, because it reads every one of them.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    SharedPreferences sharedPref;

    Log.i(logTag, "onCreateView");
    // The activity serves as the context for preferences, services and dialogs for as long as the
    // fragment lives.
    context = getActivity();
    sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    rootView = inflater.inflate(R.layout.tab_options_signal_us, container, false);
    logCheckBox = (CheckBox) rootView.findViewById(R.id.checkLog);
    // The location and spectrum boxes follow the event log box only when it is clicked.
    logCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        locationCheckBox.setEnabled(logCheckBox.isChecked());
        spectrumCheckBox.setEnabled(logCheckBox.isChecked());
      }
    });
    spectrumCheckBox = (CheckBox) rootView.findViewById(R.id.checkSpectrum);
    freqCorrectionCheckBox = (CheckBox) rootView.findViewById(R.id.checkFreqCorrection);
    alarmDelaySpinner = (Spinner) rootView.findViewById(R.id.spinnerAlarmDelay);
    // A new alarm delay is stored at once. Its restart result is kept in restartNeeded, then the
    // full save and reload run so the frequency matching controls follow the new delay.
    alarmDelaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int checkInt;
        checkInt = AppUtils.setIntPref(context, "ALARM_DELAY", position);
        restartNeeded |= checkInt > 0;
        // Saves the other edits, then reloads so the frequency matching controls follow the new
        // delay.
        savePreferences();
        loadPreferencesToViews();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    vibrationCheckBox = (CheckBox) rootView.findViewById(R.id.checkVibration);
    // Set here as well as in loadPreferencesToViews, which overwrites it when loadDefaults runs.
    vibrationCheckBox.setChecked(sharedPref.getInt("VIBRATION", 0) > 0);
    vibrationCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Unchecks the box and warns if the device reports no vibrator.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assert vibrator != null;
        if (!vibrator.hasVibrator())
        {
          vibrationCheckBox.setChecked(false);
          AppUtils.showWarning(context, R.string.text_warning,
                  R.string.text_vibration_error);
        }
      }
    });
    soundCheckBox = (CheckBox) rootView.findViewById(R.id.checkSound);
    soundSpinner = (Spinner) rootView.findViewById(R.id.spinnerSound);
    soundSpinner.setSelection(AppUtils.getSelectionIndex(context,
        "SOUND_TYPE", R.array.sound));
    soundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      @SuppressLint("RestrictedApi")
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        int checkInt;
        checkInt = AppUtils.setIntPref(context, "SOUND_TYPE", pos);
        // A preview plays only when setIntPref returns 2, using the integer_sound entry at the
        // same position as the selection.
        if(checkInt == 2) {
          int[] soundArray = getResources().getIntArray(R.array.integer_sound);
          AppUtils.playSoundPreview(context, soundArray[pos]);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    backgroundCheckBox = (CheckBox) rootView.findViewById(R.id.checkBackground);
    backgroundCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Background mode is stored at once, before the service is told, instead of waiting for
        // the next savePreferences.
        AppUtils.setIntPref(context, "BACKGROUND", backgroundCheckBox.isChecked() ? 1 : 0);
        applyBackgroundSetting();
      }
    });
    keepAwakeCheckBox = (CheckBox) rootView.findViewById(R.id.checkKeepAwake);
    keepAwakeCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Applies only to the activity; the stored KEEP_AWAKE value is written by savePreferences.
        AppUtils.setKeepScreenAwake(getActivity(), keepAwakeCheckBox.isChecked());
      }
    });
    foregroundSpeedSpinner = (Spinner) rootView.findViewById(R.id.spinnerForegroundSpeed);
    foregroundSpeedSpinner.setSelection(AppUtils.getSelectionIndex(context,
        "FOREGROUND2_SPEED", R.array.foreground2_speed, 1));
    backgroundSpeedSpinner = (Spinner) rootView.findViewById(R.id.spinnerBackgroundSpeed);
    locationCheckBox = (CheckBox) rootView.findViewById(R.id.checkLocation);
    locationCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Checking the box asks for fine location permission with request code 1; unchecking asks
        // nothing.
        if (locationCheckBox.isChecked() && AppUtils.requestPermissions(
            context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1)) {
        }
      }
    });
    sensitivityText = (TextView) rootView.findViewById(R.id.textSensitivity);
    lowFreqEdit = (EditText) rootView.findViewById(R.id.editTextFreq);
    sampleRateSpinner = (Spinner) rootView.findViewById(R.id.spinnerSampleRate);
    // Maps the selected position to a rate through integer_sample_rate and asks AppSettings
    // whether that single rate is supported.
    sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int rateSupported;
        int[] rates = context.getResources().getIntArray(R.array.integer_sample_rate);
        int newSampleRate = rates[position];
        rateSupported = AppSettings.isSampleRateSupported(new int[]{newSampleRate})[0];
        // On an unsupported rate the views are reloaded, which moves the spinner back to the
        // stored SAMPLE_RATE position.
        if (rateSupported == 0) {
          AppUtils.showWarning(context, R.string.text_error,
              R.string.text_detector_error_sample_rate);
          loadPreferencesToViews();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    fftSizeSpinner = (Spinner) rootView.findViewById(R.id.spinnerFftSize);
    // loadPreferencesToViews and savePreferences use these views whatever the stored keys.
    dynamicRangeSpinner = (Spinner) rootView.findViewById(R.id.spinnerDynamicRange);
    calibrationEdit = (EditText) rootView.findViewById(R.id.editCalibrationMic);
    freqMatchingSpinner = (Spinner) rootView.findViewById(R.id.spinnerFreqMatching);
    sourceSpinner = (Spinner) rootView.findViewById(R.id.spinnerSource);
    levelUnitSpinner = (Spinner) rootView.findViewById(R.id.spinnerLevelUnit);
    // Saved immediately, together with the other edits, and reloaded so the calibration field's
    // enabled state follows the unit.
    levelUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Saved immediately, with the other edits, and reloaded so the calibration field's
        // enabled state follows the unit.
        AppUtils.setIntPref(context, "LEVEL_UNIT", position);
        savePreferences();
        loadPreferencesToViews();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // The two buttons change the stored sensitivity step, passing -10 or 10 to AppUtils, and the
    // label shows each step as 6 dB.
    rootView.findViewById(R.id.buttonDec0).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppUtils.decrementIntPref(context, "SENSITIVITY_ADJUSTMENT", -10);
        savePreferences(); // the other edits stay
        loadPreferencesToViews();
      }
    });
    rootView.findViewById(R.id.buttonInc0).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppUtils.incrementIntPref(context, "SENSITIVITY_ADJUSTMENT", 10);
        savePreferences(); // the other edits stay
        loadPreferencesToViews();
      }
    });
    rootView.findViewById(R.id.buttonDefault).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Asks for confirmation before restoring defaults.
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setTitle(context.getString(R.string.text_warning))
                .setMessage(context.getString(R.string.text_default_dialog_title))
                .setIcon(android.R.drawable.ic_dialog_alert)

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Settings are reset first, then loadDefaults(true) writes the defaults and
                    // restarts the timer and audio. applyBackgroundSetting then sends the reloaded
                    // background state to the service.
                    AppUtils.resetSettings(context);
                    loadDefaults(true);
                    applyBackgroundSetting();
                  }
                })

                .setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Choosing no leaves the stored settings as they are and only calls
                    // AppUtils.cancelDefaults.
                    AppUtils.cancelDefaults(context);
                  }
                })
                .show();
      }
    });
    AppUtils.setHelpButton(context, rootView, "help_info_options_button");

    // Passing false writes defaults only on first run, then fills all views from preferences.
    loadDefaults(false);
    viewCreated = true;

    return rootView;
  }

  /**
   * Loads views when the tab becomes visible and saves them when it is hidden, but only after
   * onCreateView has run.
   */
  @Override
  public void setUserVisibleHint(boolean visible) {
    if (viewCreated) {
      if (visible) {
        loadPreferencesToViews();
      } else {
        savePreferences();
      }
    }
    super.setUserVisibleHint(visible);
  }

  @Override
  public void onPause() {
    // Pausing always saves, so edits survive leaving the screen.
    super.onPause();
    Log.i(logTag, "onPause");
    savePreferences();
  }
}
