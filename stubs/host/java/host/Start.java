package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import com.garnevo.cniu.App;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device that hosts the app (the start command): runs the backend stand-in as a
 * process, lets Robolectric create the App from the manifest, launches the launcher activity,
 * starts each activity the app starts, runs the main looper, and prints the log and the activity
 * in front. It does the host's part and nothing of the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final int PORT = 18080;
    static final long RUN_MS = 15_000;

    public static void main(String[] args) throws Exception {
        Process backend = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "backend.BackendServer", String.valueOf(PORT)).inheritIO().start();
        int code = 1;
        try {
            waitForPort();
            Result r = JUnitCore.runClasses(Start.class);
            r.getFailures().forEach(f -> System.out.println(f.getTrace()));
            code = r.wasSuccessful() ? 0 : 1;
        } finally {
            backend.destroy();
        }
        System.exit(code);
    }

    static void waitForPort() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", PORT)) { return; } catch (IOException e) { Thread.sleep(100); }
        }
        throw new IllegalStateException("backend stand-in did not start on " + PORT);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Every device has an Android ID; Robolectric's is unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c80");
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long end = System.currentTimeMillis() + RUN_MS;
        while (System.currentTimeMillis() < end) {
            if (next != null) {
                System.out.println("host: starting " + next.getComponent().getClassName());
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(app).getNextStartedActivity();
        }
        Activity front = App.Companion.getCurrentActivity();
        System.out.println("host: activity in front: " + (front == null ? "none" : front.getClass().getName()));
    }
}
