/*
 * Stands in for switching the phone on and tapping the app's icon, with the stand-in API running.
 */
package za.co.lannelor.stubs.device;

import android.util.Log;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import za.co.lannelor.stubs.api.StandInApi;

/**
 * Stands in for switching the phone on and tapping the app's icon: starts the stand-in API,
 * launches the app, lets it run until nothing is left, prints each screen and saves the last one
 * to target/screen-start.png; then presses back once (closing the drawer the start opens) and
 * saves that screen to target/screen.png. Not a test of its own (its name escapes surefire's pattern); run it with
 * {@code mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private StandInApi api;

    @After
    public void stopApi() {
        if (api != null) {
            api.stop();
        }
    }

    @Test
    public void start() throws Exception {
        api = StandInApi.start();
        Phone phone = new Phone();
        phone.launch();
        phone.runUntilIdle();
        phone.saveScreenshot(new File("target/screen-start.png"));
        phone.pressBack();
        phone.saveScreenshot(new File("target/screen.png"));
        System.out.println("[phone] screenshots in target/screen-start.png, target/screen.png");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.WARN) {
                System.out.println("[logcat] " + item);
            }
        }
    }
}
