/*
 * Robolectric tests of the timer's end sound. A create listener keeps every MediaPlayer the app
 * makes, and playing and unreleased count them by their shadow state to check starting, looping,
 * volume and release. Each test starts a licensed AppHarness and waits for the Start item;
 * endCountdown sets the timer to one second, starts it and waits for one started player. Tests
 * drive BaseTimerScreen directly as well as through the menu, and the After step tears the
 * activity down unless a test has already destroyed it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The completion alarm (issue 6): a countdown that ends plays the end sound through a MediaPlayer
 * on the generated MIDI data, until Stop; leaving the app closes the players.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Every MediaPlayer created during the test, in creation order; every read and write locks on
     * the list itself.
     */
    private final List<MediaPlayer> made = new ArrayList<>();
    private AppHarness app;
    private BaseTimerScreen screen;

    @Before
    public void startLicensed() throws Exception {
        // Robolectric's MediaPlayer needs a media info for each data source; every new one is kept.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (made) {
                made.add(player);
            }
        });
        app = new AppHarness(true);
        // Start is offered only once the licensed app is up, so this is the readiness check, with
        // a 15 s wall-clock budget.
        assertTrue(app.runUntil(() -> app.menu().contains("Start"), 15000));
        screen = app.screen();
    }

    @After
    public void leave() {
        // Skipped when the activity is already destroyed, so its lifecycle is not driven a second
        // time.
        if (!app.activity.isDestroyed())
            app.controller.pause().stop().destroy();
    }

    @Test
    public void finishedCountdownPlaysTheEndSoundUntilStop() throws Exception {
        MediaPlayer player = endCountdown();
        // The generated MIDI data is found as a cache file whose name starts with isl and ends in
        // .tmp; the first match is read back.
        File[] midi = app.activity.getCacheDir().listFiles((dir, name) -> name.matches("isl.*\\.tmp"));
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
        String data = new String(Files.readAllBytes(midi[0].toPath()), StandardCharsets.ISO_8859_1);
        // A standard MIDI header chunk is "MThd", a 4-byte length and 6 data bytes, 14 bytes in
        // all, so the first track chunk "MTrk" must start at offset 14.
        assertTrue(data, data.startsWith("MThd") && data.indexOf("MTrk") == 14);
        assertEquals("Completed", screen.currentPlayer.getName());
        // setting 2 is 80: the VolumeControl level for 80; the end sound repeats until stopped
        assertEquals(0.64f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(player.isLooping());

        // after the end, the screen offers Stop, which silences it
        assertTrue(app.runUntil(() -> app.menu().contains("Stop"), 3000));
        app.choose("Stop");
        // END is the shadow state after release, so this waits for Stop to release the player, not
        // merely to stop it.
        assertTrue(app.runUntil(() -> shadowOf(player).getState() == State.END, 3000));
        assertNull(screen.currentPlayer);
        assertEquals(0, playing());
    }

    @Test
    public void leavingTheAppClosesEveryPlayer() throws Exception {
        endCountdown();
        app.controller.pause().stop();
        assertTrue(app.runUntil(() -> unreleased() == 0, 3000));
    }

    @Test
    public void endSoundChoiceVolumeAndRealize() throws Exception {
        // only the MIDI alert stays listed; End Sound 0 is the default "Completed", k is alert k-1
        assertArrayEquals(new String[] {"Repeating Tick"}, BaseTimerScreen.soundNames);
        screen.setSoundIndex(-2);
        screen.setSetting(82, 1);
        assertEquals("Repeating Tick", screen.selectPlayer().getName());
        screen.setSetting(82, 0);
        SoundPlayer sound = screen.selectPlayer();
        assertEquals("Completed", sound.getName());
        screen.prepareSound(sound);
        assertEquals(1, playing());

        // a volume change while it plays rebuilds it at the new level; the next select realizes
        // again (its cache holds the old volume) and must leave no second MediaPlayer behind
        screen.adjustVolume(10);
        assertEquals(90, screen.getSetting(2));
        screen.prepareSound(screen.selectPlayer());
        // unreleased counts every player not in END, so 1 here shows that the player of the
        // earlier prepare was released when the new one was made.
        assertEquals(1, unreleased());
        assertEquals(0.8f, shadowOf(last()).getLeftVolume(), 0.001f);

        // a ticker whose alert plays once (loop count 1) closes it after 5 s with no further tick
        screen.closePlayer();
        screen.timerMode = 1;
        screen.ticker.start();
        app.run(500);
        screen.selectSound(0);
        assertTrue(app.runUntil(() -> unreleased() == 1, 2000));
        // Still held 1.5 s later, so it is not released as soon as it has played once.
        app.run(1500);
        assertEquals(1, unreleased());
        // Released within 6 more seconds, which brackets the 5 s close.
        assertTrue(app.runUntil(() -> unreleased() == 0, 6000));

        // volume 0 is silent: nothing is started, and no beep stands in
        screen.closePlayer();
        screen.setSetting(2, 0);
        screen.prepareSound(screen.selectPlayer());
        assertEquals(0, playing());
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void startingAPlayingSoundAgainThenStoppingItTwice() {
        // start() on a sound that plays restarts its own MediaPlayer, and pauses it after 1.5 s
        screen.setSoundIndex(-2);
        SoundPlayer sound = screen.selectPlayer();
        screen.prepareSound(sound);
        sound.start();
        // One player held and none in STARTED: the restart made no second MediaPlayer.
        assertEquals(1, unreleased());
        assertEquals(0, playing());
        // a second stop finds the MediaPlayer already released and does nothing
        sound.deallocate();
        sound.deallocate();
        assertEquals(0, unreleased());
    }

    /** Sets the time to 1 s as the Times list does, chooses Start and waits for the end sound. */
    private MediaPlayer endCountdown() {
        // adjustInterval is given the difference, so the time lands on exactly 1 s; with 300 s
        // remaining it is called with -299.
        screen.timer.adjustInterval(1 - screen.timer.getRemainingSeconds());
        assertTrue(app.choose("Start"));
        // 8 s of wall clock covers the 1 s countdown plus the time to build and start the sound.
        assertTrue(app.runUntil(() -> playing() == 1, 8000));
        return last();
    }

    private MediaPlayer last() {
        synchronized (made) {
            return made.get(made.size() - 1);
        }
    }

    /**
     * Counts players whose shadow state is STARTED, that is, playing now.
     */
    private int playing() {
        int n = 0;
        synchronized (made) {
            for (MediaPlayer player : made)
                if (shadowOf(player).getState() == State.STARTED)
                    n++;
        }
        return n;
    }

    /**
     * Counts players not yet released, whether playing, paused or stopped.
     */
    private int unreleased() {
        int n = 0;
        synchronized (made) {
            for (MediaPlayer player : made)
                if (shadowOf(player).getState() != State.END)
                    n++;
        }
        return n;
    }

}
