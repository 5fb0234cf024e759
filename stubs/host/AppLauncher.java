package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norritix.serge.ultrasounddetector.MainActivity;
import com.norritix.serge.ultrasounddetector.R;

import java.time.Duration;

import microphone.ToneMicrophone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import service.HeavyService;

/**
 * The host's part in starting the app, which Robolectric alone does not do: the permissions granted,
 * the microphone fed by the stand-in, each HeavyService intent the app starts handed to the real
 * service, and time run on the main looper. Run by the README's start command
 * (-Dtest=AppLauncher -Dfrequency=HZ), not by the normal test run; the tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static ServiceController<HeavyService> service;
    private static int startId;

    /** Grants the permissions, feeds it a tone of hz (0: noise alone) and starts MainActivity. */
    public static ActivityController<MainActivity> startApp(double hz) {
        service = null;
        // The microphone as its user allows it; WAKE_LOCK and VIBRATE as installing grants them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        ShadowAudioRecord.setSourceProvider(new ToneMicrophone(hz));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Hands each HeavyService intent that the app started or stopped to the real service. */
    public static HeavyService deliverIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(HeavyService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
        return service == null ? null : service.get();
    }

    /** Runs the main looper for millis, handing on the service intents every 50 ms. */
    public static void run(long millis) {
        // Intents reach the service only between 50 ms steps, not as soon as the main thread is
        // free as on a device.
        for (long t = 0; t < millis; t += 50) {
            deliverIntents();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void start() {
        double hz = Double.parseDouble(System.getProperty("frequency", "20000"));
        Activity activity = startApp(hz).get();
        run(3_000);
        System.out.println("Detect tab, tone " + hz + " Hz:");
        for (int id : new int[] {R.id.textDetectState, R.id.textDetectFreq, R.id.textDetectLevel}) {
            System.out.println("  " + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
