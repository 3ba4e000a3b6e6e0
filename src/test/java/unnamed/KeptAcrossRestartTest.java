/*
 * Restart tests: each starts the app through AppHarness, changes what it stores, destroys the
 * activity, then starts a second harness in the same Robolectric run and checks the state comes
 * back. The first covers the three record stores by name, the recent-times list, the volume
 * setting and the licence, including recovery when licence record 1 is gone; the second covers the
 * email and reference typed into the licence request form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the app stores is back after its activity is destroyed and started again (Robolectric
 * keeps the app's data within a test).
 */
@RunWith(RobolectricTestRunner.class)
public class KeptAcrossRestartTest {
    @Test
    public void recentTimesSettingsAndLicenceAreBackAfterARestart() throws Exception {
        AppHarness app = new AppHarness(true);
        assertTrue(app.runUntil(() -> app.menu().contains("Times"), 20000));
        AndroidPlatform platform = new AndroidPlatform(app.activity);
        // Sorted before comparing, so the order listNames returns does not matter.
        assertEquals(Arrays.asList("Quick Timer RS", "Quick Timer ST", "Quick TimerERS"),
                sorted(platform.listNames()));
        BaseTimerScreen screen = (BaseTimerScreen) app.activity.getController();
        assertEquals(1, screen.timer.getEntryCount());
        // The twelve preset times in seconds, from 60 to 7200, with one entry in the timer.
        assertEquals(Arrays.asList(60, 180, 240, 300, 600, 900, 1200, 1500, 1800, 2700, 3600, 7200),
                screen.timer.getEntries());
        assertEquals(80, screen.getSetting(2));

        // The user starts 5:00 from the Times list, then turns the volume up.
        app.choose("Times");
        assertTrue(app.runUntil(() -> app.texts().contains("5:00"), 5000));
        // Choosing 300 s moves it to the front: after the restart the list reads 300, then the
        // rest in their old order.
        app.selectRow("5:00");
        assertTrue(app.runUntil(() -> app.menu().contains("Volume +"), 5000));
        app.choose("Volume +");
        // Volume + raises setting 2 by 10, from 80 to 90.
        assertTrue(app.runUntil(() -> screen.getSetting(2) == 90, 5000));
        app.controller.pause().stop().destroy();

        // Record 1 of the licence store is lost: its copy in record 4, written at stop, is read.
        SqliteRecordStore licence = SqliteRecordStore.openRecordStore(app.activity, "Quick TimerERS");
        licence.deleteRecord(1);
        licence.closeRecordStore();

        // No licence record is seeded this time; the one kept from the first run must be found, so
        // Licence Menu is not forced.
        AppHarness again = new AppHarness();
        assertTrue(again.runUntil(() -> again.menu().contains("Times"), 20000));
        assertFalse(again.menu().contains("Licence Menu"));
        BaseTimerScreen screen2 = (BaseTimerScreen) again.activity.getController();
        assertEquals(Arrays.asList(300, 60, 180, 240, 600, 900, 1200, 1500, 1800, 2700, 3600, 7200),
                screen2.timer.getEntries());
        assertEquals(90, screen2.getSetting(2));
        again.controller.pause().stop().destroy();

        // The stop closed every store: each can be deleted (an open one is refused) and is gone.
        for (String name : platform.listNames()) {
            platform.deleteStore(name);
        }
        // An empty list shows every delete went through, which needs each store closed.
        assertEquals(0, platform.listNames().length);
    }

    @Test
    public void licenceRequestDetailsAreBackAfterARestart() throws Exception {
        // The registration goes to the closed loopback port that the build sets: it is refused.
        AppHarness app = new AppHarness();
        openRequestForm(app);
        List<EditText> fields = app.views(EditText.class);
        fields.get(0).setText("user@example.com");
        fields.get(1).setText("REF123");
        app.choose("OK");
        // The form closing marks the end of the refused request; what was typed must be stored by
        // then.
        assertTrue(app.runUntil(() -> !app.texts().contains("Purchase Reference"), 10000));
        app.controller.pause().stop().destroy();

        AppHarness again = new AppHarness();
        openRequestForm(again);
        List<String> texts = again.texts();
        // The texts are the failure message, to show what was on screen.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("user@example.com", "REF123")));
        again.controller.pause().stop().destroy();
    }

    private static void openRequestForm(AppHarness app) {
        assertTrue(app.confirmUntil("Request Licence Key", 20000));
        app.selectRow("Request Licence Key");
        assertTrue(app.runUntil(() -> app.texts().contains("Purchase Reference"), 5000));
    }

    /**
     * Copies first, since the array-backed list may be changed; sort(null) uses natural String
     * order.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        return list;
    }
}
