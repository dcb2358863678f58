package plugin.trialPay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.FutureTask;

/**
 * The start: plays the host under Robolectric and runs a user's Lua script, given with
 * -Dscript=path (default example/main.lua). Plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Intent intent = new Intent().putExtra("script", System.getProperty("script", "example/main.lua"));
        ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();

        // Runs what is queued on the main looper and in the background until nothing is left.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Void> background = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(background);
            background.get();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());

        controller.destroy();
    }
}
