/*
 * Drives the licence flows of the real app through its menu items and list rows, against
 * LicenceServerStandIn, which keeps each decoded request in its requests list. fresh starts an
 * unlicensed app and confirms notices until the licence list shows; licensed starts with the
 * licence record AppHarness writes and waits for Lock. Every test must call one of the two,
 * because the After step stops the app held in the field they set. Waits are in wall-clock
 * milliseconds through runUntil.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of LicenceManager, driven as a user does, with the licence server stand-in on a free
 * loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {
    /**
     * The text the app shows when a registration is turned down.
     */
    private static final String REFUSAL = "Registration for this product is not possible, please contact vendor";
    private LicenceServerStandIn server;
    private AppHarness app;

    @Before
    public void startServer() throws Exception {
        server = LicenceServerStandIn.start();
    }

    @After
    public void stop() {
        app.controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void licenceMenuIsForcedOnAFreshInstall() {
        fresh();
        // On a fresh install the licence list is on screen and the menu holds only About, Help and
        // Exit.
        assertTrue(app.texts().containsAll(List.of("Request Trial Key", "Request Licence Key", "Set Licence Key")));
        assertEquals(List.of("About", "Help", "Exit"), app.menu());
    }

    @Test
    public void firstRunStatusCheckIsRefusedAndTheAppGoesOn() {
        fresh();
        // The first-run status check is the only request so far; its items 8, the product hash of
        // the package name and byte 1 are checked as values.
        assertEquals(1, server.requests.size());
        Vector request = (Vector) server.requests.get(0);
        assertEquals(8, request.get(0));
        assertEquals(ProductHash.compute("uk.co.zenleza.android.qt"), request.get(1));
        assertEquals((byte) 1, request.get(2));
        assertFalse(app.texts().contains(REFUSAL));
    }

    @Test
    public void aRequestTheServerTurnsDownClosesItsConnection() throws Exception {
        // Port 0 picks a free loopback port; a backlog of 1 is enough for the single connection
        // expected.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The app's requests go to this listener's port for this test.
            System.setProperty("licence.url", "http://127.0.0.1:" + listener.getLocalPort() + "/servlet/registration?AC=D");
            FutureTask<Boolean> closed = new FutureTask<>(() -> {
                try (Socket socket = listener.accept()) {
                    socket.setSoTimeout(3000);
                    // Answers 503 with a two-byte body without reading the request, then reads
                    // until -1, which comes only once the app closes its side; a read that stalls
                    // for 3 s throws and fails the task.
                    socket.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 2\r\n\r\nno".getBytes());
                    while (socket.getInputStream().read() != -1) {
                    }
                    return true;
                }
            });
            new Thread(closed).start();
            fresh();
            // isDone is true on success and on failure alike; get then rethrows a failure as
            // ExecutionException.
            assertTrue(app.runUntil(closed::isDone, 10000));
            assertTrue(closed.get());
        }
    }

    @Test
    public void requestTrialKeyShowsTheRefusal() {
        // ANDROID_ID is fixed so the anonymous address in field 4 can be checked: it is this id
        // with a fixed domain after it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d0c1a2b3e4f");
        fresh();
        app.selectRow("Request Trial Key");
        assertTrue(app.runUntil(() -> app.texts().contains("Get your anonymous free trial key?"), 5000));
        app.choose("OK");
        assertTrue(app.runUntil(() -> app.texts().contains(REFUSAL), 10000));
        // Request 0 was the first-run status check, so the registration is request 1; its fourth
        // item is an Envelope whose body holds the form fields.
        Vector fields = (Vector) ((Envelope) ((Vector) server.requests.get(1)).get(3)).getBody();
        assertEquals("5d0c1a2b3e4f@anon.licensing.example", fields.get(4));
        assertEquals("TRIAL", fields.get(5));
        // Field 0 is the phone code: a 2 followed by one to six digits.
        assertTrue(((String) fields.get(0)).matches("2\\d{1,6}"));
    }

    @Test
    public void requestLicenceKeySendsTheFormAndShowsTheRefusal() {
        fresh();
        app.selectRow("Request Licence Key");
        assertTrue(app.runUntil(() -> app.texts().contains("Purchase Reference"), 5000));
        edits().get(0).setText("user@example.com");
        edits().get(1).setText("P-1234");
        app.choose("OK");
        assertTrue(app.runUntil(() -> app.texts().contains(REFUSAL), 10000));
        Vector fields = (Vector) ((Envelope) ((Vector) server.requests.get(1)).get(3)).getBody();
        assertEquals("user@example.com", fields.get(4));
        assertEquals("P-1234", fields.get(5));
    }

    @Test
    public void setLicenceKeyRefusesACodeWithAGrowingWait() {
        fresh();
        // Each refused code makes the app hold the list back; the first wait must be at least 2 s,
        // the second at least 3 s and over 0.5 s longer.
        long[] waits = new long[2];
        for (int i = 0; i < 2; i++) {
            app.selectRow("Set Licence Key");
            assertTrue(app.runUntil(() -> app.texts().contains("Phone Code "), 5000));
            List<String> texts = app.texts();
            // The screen names the product and shows the phone code right after its label, in the
            // same 2-plus-digits shape.
            assertTrue(texts.toString(), texts.contains("Quick Timer") && texts.get(texts.indexOf("Phone Code ") + 1).matches("2\\d{1,6}"));
            edits().get(0).setText("1a2b3c4d5e6f7a8b");
            long start = System.currentTimeMillis();
            app.choose("OK");
            assertTrue(app.runUntil(() -> app.texts().contains("Invalid Licence Key!"), 5000));
            assertTrue(app.runUntil(() -> app.texts().contains("Request Trial Key"), 10000));
            // Measured from choosing OK until the list returns, so it includes the wait.
            waits[i] = System.currentTimeMillis() - start;
        }
        assertTrue(waits[0] + " " + waits[1], waits[0] >= 2000 && waits[1] >= 3000 && waits[1] > waits[0] + 500);
    }

    @Test
    public void fourAboutsWithinAMinuteAddEngineerMode() {
        licensed();
        // Four Abouts in a row, well inside a minute: only the fourth adds Engineer Mode to the
        // menu.
        for (int i = 1; i <= 4; i++) {
            app.choose("About");
            assertTrue(app.runUntil(() -> app.menu().contains("Back") && about(), 5000));
            assertTrue(app.texts().toString().contains("Copyright"));
            assertEquals(i == 4, app.menu().contains("Engineer Mode"));
            app.choose("Back");
            // Back must bring the main menu back before the next About counts.
            assertTrue(app.runUntil(() -> app.menu().contains("About") && !about(), 5000));
        }
    }

    @Test
    public void lockRefusesAllButUnlock() {
        licensed();
        app.choose("Lock");
        // While locked, the menu holds nothing but Unlock.
        assertTrue(app.runUntil(() -> app.menu().equals(List.of("Unlock")), 5000));
        // The Back key is refused with a notice rather than leaving.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.runUntil(() -> app.texts().contains("Screen locked.\nPress Unlock"), 5000));
        app.choose("Unlock");
        assertTrue(app.runUntil(() -> app.texts().contains("\nUnlock screen?"), 5000));
        // The first Unlock asks for confirmation; the second, from that prompt, unlocks and brings
        // Lock back.
        app.choose("Unlock");
        assertTrue(app.runUntil(() -> app.menu().contains("Lock"), 5000));
    }

    @Test
    public void exitEndsTheActivity() {
        licensed();
        app.choose("Exit");
        assertTrue(app.runUntil(() -> app.activity.isFinishing(), 5000));
    }

    @Test
    public void goOnALinkOpensTheUrl() {
        fresh();
        app.selectRow("Request Licence Key");
        assertTrue(app.runUntil(() -> app.texts().contains("http://shop.example/shop.html"), 5000));
        // Every text view showing the shop link is clicked; the looper then runs so the click can
        // start its activity.
        for (TextView view : app.views(TextView.class)) {
            if (view.getText().toString().equals("http://shop.example/shop.html")) {
                view.performClick();
            }
        }
        app.run(1000);
        // Robolectric records started intents instead of launching them, so the view intent can be
        // read here.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://shop.example/shop.html", intent.getDataString());
    }

    private boolean about() {
        return app.texts().toString().contains("Quick Timer (Licensed)");
    }

    private void fresh() {
        // Kept in the field so the After step can stop this app.
        app = new AppHarness();
        assertTrue(app.confirmUntil("Request Trial Key", 15000));
    }

    private void licensed() {
        app = new AppHarness(true);
        assertTrue(app.runUntil(() -> app.menu().contains("Lock"), 15000));
    }

    private List<EditText> edits() {
        return app.views(EditText.class);
    }

}
