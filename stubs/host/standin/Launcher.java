// The start (stubs/host), run by the README's start command through Robolectric and left out of
// the plain test run by its name: it starts the stand-in server on a free loopback port with
// stubs/server, stores its URL as the Check URL screen does, points the scanner stand-in at
// stubs/fingers and launches MainActivity until the start settles at the Login screen or a
// dialog, printing what the app shows.
package standin;

import com.nortatec.android.mobileidsentry.AppPreferences;
import com.nortatec.android.mobileidsentry.LoginActivity;
import com.nortatec.android.mobileidsentry.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        try (StandInServer oServer = new StandInServer(new File("stubs/server"))) {
            System.out.println("stand-in server: " + oServer.fpsUrl());
            new AppPreferences(RuntimeEnvironment.getApplication()).putURL(oServer.fpsUrl());
            System.setProperty(ShadowBiobGateway.FINGERS_SETTING, "stubs/fingers");
            AppDriver oDriver = new AppDriver(System.out);
            oDriver.start(MainActivity.class);
            oDriver.runUntil(() -> oDriver.top() instanceof LoginActivity || !ShadowDialog.getShownDialogs().isEmpty(), 60000);
        }
    }
}
