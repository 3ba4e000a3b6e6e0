/*
 * Runs a fresh install once, with the licence server started first on loopback and stopped last.
 * It waits up to 15 seconds for Request Trial Key to be confirmed on screen, then prints the title
 * and screen texts and saves a screenshot. Output comes before the assertion, so a failing run
 * still leaves its texts and image.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does; also the README's start command: prints the title and the texts
 * on the screen and writes target/quicktimer.png. The licence server is the stand-in, started on a
 * free loopback port (licence.url), so no run reaches the outside.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void freshInstallShowsTheLicenceMenu() throws Exception {
        LicenceServerStandIn licenceServer = LicenceServerStandIn.start();
        AppHarness app = new AppHarness();
        boolean shown = app.confirmUntil("Request Trial Key", 15000);
        List<String> texts = app.texts();
        System.out.println("Title: " + app.activity.getTitle());
        System.out.println("Screen: " + texts);
        app.screenshot(new File("target/quicktimer.png"));
        assertTrue(texts.toString(), shown);
        app.controller.pause().stop().destroy();
        licenceServer.stop();
    }
}
