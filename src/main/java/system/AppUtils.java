/*
 * Gathers the app's shared helpers around the default SharedPreferences: typed getters and
 * setters, selection indexes checked against a string array before use, int arrays kept as
 * comma-separated text, and a reset that keeps the event-log keys. The remaining helpers cover the
 * UI and the system: themed OK dialogs, a toast, permission requests whose result reopens the
 * detector's audio, a keep-screen-on switch, a short tone, time formats and reverse geocoding.
 * initialize records the screen height and copies the stored sample-rate choice into AppSettings.
 */
package system;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritix.serge.ultrasounddetector.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import audio.AppSettings;
import service.HeavyService;

/**
 * The app's settings store (the default SharedPreferences), its dialogs and its formats.
 */
public class AppUtils {

    /**
     * Height of the display in pixels, 0 until initialize runs.
     */
    public static int screenHeight;
    /**
     * Holds one element so that getAppInfo can read index 0 before registerNames runs;
     * registerNames keeps the caller's array itself, which then needs at least one element.
     */
    private static String[] registeredNames = {""};

    public static void initialize(Context context) {
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int[] rates = context.getResources().getIntArray(R.array.integer_sample_rate);
        // The index is checked against the sample_rate names and then used in integer_sample_rate,
        // so the two arrays run in parallel; the default is index 0.
        AppSettings.sampleRate = rates[getSelectionIndex(context, "SAMPLE_RATE", R.array.sample_rate)];
    }

    public static void registerNames(Context context, String[] keys, String[] names) {
        registeredNames = names;
    }

    /** The registered app name with the installed version. */
    public static String getAppInfo(Context context) {
        String version = "";
        // If the package is not found, the version stays empty and the result ends with a space.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return registeredNames[0] + " " + version;
    }

    private static AlertDialog.Builder dialog(Context context) {
        // The OK button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setPositiveButton(R.string.text_button_ok, null);
    }

    @SuppressWarnings("deprecation")
    public static void showInfo(Context context, int msg) {
        // The message is parsed as HTML so that string resources can carry markup.
        dialog(context).setMessage(Html.fromHtml(context.getString(msg))).show();
    }

    @SuppressWarnings("deprecation")
    public static void showFormattedInfo(Context context, int msg, String arg) {
        // arg is substituted into the resource's format string before the HTML is parsed.
        dialog(context).setMessage(Html.fromHtml(context.getString(msg, arg))).show();
    }

    public static void showWarning(Context context, int title, int msg) {
        dialog(context).setTitle(title).setMessage(msg).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    public static void showToast(Context context, int title, int msg) {
        Toast.makeText(context, context.getString(title) + ": " + context.getString(msg), Toast.LENGTH_LONG).show();
    }

    /** True when all are granted; otherwise asks the activity for the missing ones and returns false. */
    public static boolean requestPermissions(Context context, String[] permissions, int code) {
        // Only permissions not yet granted are collected, so the system asks for just those.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // From a context that is not an Activity nothing is requested, yet false is still
        // returned.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), code);
        }
        return false;
    }

    /** Once the microphone is granted, the detector reopens the audio and starts measuring. */
    public static void onPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Bounded by both lengths, so an empty result array does nothing.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // Runs for any request code whenever RECORD_AUDIO comes back granted; other
                // permissions are ignored.
                activity.startService(new Intent(activity, HeavyService.class).setAction("ACTION_RESTART_AUDIO"));
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key) {
        // An absent key reads as 0.
        return prefs(context).getInt(key, 0);
    }

    public static int getIntPref(Context context, String key) {
        return getInt(context, key);
    }

    public static int getIntOrDefault(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    /** The stored value; when the key is absent, stores value and returns it. */
    public static int getOrPutInt(Context context, String key, int value) {
        // contains is checked instead of a default value so that a stored 0 is kept rather than
        // overwritten.
        if (!prefs(context).contains(key)) {
            putInt(context, key, value);
            return value;
        }
        return getInt(context, key);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static float getFloat(Context context, String key) {
        return prefs(context).getFloat(key, 0);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    /** Stored as comma-separated text; a null array removes the key. */
    public static void putIntArray(Context context, String key, int[] values) {
        if (values == null) {
            prefs(context).edit().remove(key).apply();
            return;
        }
        StringBuilder text = new StringBuilder();
        // For example, {3, 0, 12} is stored as "3,0,12".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) text.append(',');
            text.append(values[i]);
        }
        prefs(context).edit().putString(key, text.toString()).apply();
    }

    /** Null when absent. */
    public static int[] getIntArray(Context context, String key) {
        String text = prefs(context).getString(key, null);
        if (text == null) {
            return null;
        }
        // Needed because splitting empty text yields one empty item, and parseInt would throw on
        // it.
        if (text.isEmpty()) {
            return new int[0];
        }
        String[] items = text.split(",");
        int[] values = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            // An item that is not a number throws NumberFormatException, which is not caught here.
            values[i] = Integer.parseInt(items[i]);
        }
        return values;
    }

    /** Stores value; returns 0 when it was already stored, 1 when the key was absent, 2 when it changed. */
    public static int setIntPref(Context context, String key, int value) {
        SharedPreferences preferences = prefs(context);
        // With 5 stored, a value of 5 gives 0 and 7 gives 2; an absent key gives 1. Only results 1
        // and 2 write.
        int result = !preferences.contains(key) ? 1 : preferences.getInt(key, 0) == value ? 0 : 2;
        if (result > 0) {
            putInt(context, key, value);
        }
        return result;
    }

    public static void incrementIntPref(Context context, String key, int max) {
        // Clamped at max: a stored 9 with max 9 stays 9, and an absent key reads as 0 and becomes
        // 1.
        putInt(context, key, Math.min(getInt(context, key) + 1, max));
    }

    public static void decrementIntPref(Context context, String key, int min) {
        // Clamped at min the same way; an absent key reads as 0 and becomes -1 unless min is
        // higher.
        putInt(context, key, Math.max(getInt(context, key) - 1, min));
    }

    public static int getSelectionIndex(Context context, String key, int arrayId) {
        return getSelectionIndex(context, key, arrayId, 0);
    }

    /** The stored index when it lies inside the array, else def. */
    public static int getSelectionIndex(Context context, String key, int arrayId, int def) {
        // def serves as the default when the key is absent and as the fallback when the stored
        // index is out of range, as 4 would be with three names; def itself is not checked.
        int index = getIntOrDefault(context, key, def);
        int length = context.getResources().getStringArray(arrayId).length;
        return index >= 0 && index < length ? index : def;
    }

    public static int parseInt(String text) {
        try {
            // Surrounding spaces are allowed; only NumberFormatException is caught, so text must
            // not be null.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setKeepScreenAwake(Activity activity, boolean keepAwake) {
        if (keepAwake) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Plays the ToneGenerator tone for half a second. */
    public static void playSoundPreview(Context context, int tone) {
        // Played at maximum volume on the notification stream.
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(tone, 500);
        // Released after 1000 ms, twice the tone's length, so the tone plays out before the
        // generator goes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneGenerator.release();
            }
        }, 1_000);
    }

    /** Removes every setting; the event log (the EVENT_LOG_... keys) stays. */
    public static void resetSettings(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // The removals are collected on one editor and applied together once the loop ends.
        for (String key : prefs(context).getAll().keySet()) {
            if (!key.startsWith("EVENT_LOG_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void cancelDefaults(Context context) {
        Toast.makeText(context, R.string.text_nothing_changed, Toast.LENGTH_SHORT).show();
    }

    /** The help button of root shows the string resource with that name. */
    public static void setHelpButton(final Context context, View root, String name) {
        // The resource ID is resolved once, when the button is set up, not on each click.
        final int textId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        root.findViewById(R.id.buttonHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfo(context, textId);
            }
        });
    }

    /** Mode 0 time, 1 date and time, 5 date, 6 the date for the share title. */
    public static String formatTime(Context context, int mode, long millis, boolean unused) {
        String pattern;
        // Any mode other than 0, 1 and 6, including 5, gives the date alone.
        switch (mode) {
            case 0:
                pattern = "HH:mm:ss";
                break;
            case 1:
                pattern = "yyyy-MM-dd HH:mm:ss";
                break;
            case 6:
                pattern = "yyyy.MM.dd";
                break;
            default:
                pattern = "yyyy-MM-dd";
        }
        // Formatted in the default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Hours:minutes:seconds of a local time; callers subtract the zone's raw offset first. */
    public static String formatDuration(Context context, int mode, long millis) {
        // The time of day of millis in the default zone: where the raw offset is zero, 3725000 ms
        // gives 01:02:05, and 24 hours or more wrap around, so 90000000 ms gives 01:00:00.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    /** The first address line at that place, "" when there is none. */
    public static String getAddress(Context context, float latitude, float longitude) {
        try {
            @SuppressWarnings("deprecation")
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
