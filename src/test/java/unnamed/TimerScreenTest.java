/*
 * Drives a licensed install's timer screen through AppHarness. open waits for the Times menu and
 * the canvas view; key, tap and choose then send input, run the looper in 100 ms steps and draw a
 * frame after each. State is read back from the IntervalTimer, from TimerCanvas's private fields
 * by reflection, and from shown(). shown() collects every drawString of one paint through a
 * Graphics proxy. remaining() paints first because a typed time reaches the timer only at paint.
 */
package unnamed;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 5: the timer screen of a licensed install, driven as a user does; then its rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimerScreenTest {
    /**
     * Set by open(), which every test calls before anything else.
     */
    private AppHarness app;
    private BaseTimerScreen screen;

    private void open() {
        app = new AppHarness(true);
        screen = app.screen();
        assertTrue(app.runUntil(() -> app.menu().contains("Times") && app.canvasView() != null, 15000));
        draw(); // the first frame, before any input
    }

    private IntervalTimer timer() {
        return screen.timer;
    }

    private boolean until(BooleanSupplier condition) {
        return app.runUntil(condition, 5000);
    }

    /** Keys each held for 100 ms, as a user presses them; the view draws its next frame. */
    private void key(int... codes) {
        for (int code : codes) {
            long t = SystemClock.uptimeMillis();
            // Down and up share the down time t, with the up event 100 ms later, as one press held
            // for 100 ms.
            app.canvasView().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
            app.run(100);
            app.canvasView().dispatchKeyEvent(new KeyEvent(t, t + 100, KeyEvent.ACTION_UP, code, 0));
            app.run(100);
            draw();
        }
    }

    /** Chooses a menu command once the screen offers it. */
    private void choose(String label) {
        assertTrue(label, until(() -> app.menu().contains(label)));
        app.choose(label);
    }

    /** The texts the canvas draws now (header, notices, button labels). */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        // The proxy forwards every call to a real AndroidGraphics on an off-screen 480 by 800
        // bitmap. The paint runs in full, button layout included, while its strings are collected
        // and the view itself is left untouched.
        AndroidGraphics real = new AndroidGraphics();
        real.setCanvas(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        screen.canvas.paintCanvas((Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(),
                new Class<?>[] {Graphics.class}, (p, m, a) -> {
                    if (m.getName().equals("drawString")) {
                        texts.add((String) a[0]);
                    }
                    return m.invoke(real, a);
                }));
        return texts;
    }

    private Object field(String name) throws Exception {
        // Private canvas state such as m_buttons and m_displayFlags is reached by reflection.
        Field f = TimerCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen.canvas);
    }

    /** The canvas button with this label or key code, as laid out by a paint. */
    private HitArea button(String label, int key) throws Exception {
        // A paint first lays the buttons out, so m_buttons matches the current view size; callers
        // pass -1 as key to match by label.
        shown();
        for (Object o : (HitAreaList) field("m_buttons")) {
            HitArea area = (HitArea) o;
            if (area.getKey() == key || label.equals(area.getLabel())) {
                return area;
            }
        }
        return null;
    }

    /** Touches a canvas button for 100 ms. */
    private void tap(String label, int key) throws Exception {
        HitArea area = button(label, key);
        assertNotNull(label, area);
        // The touch lands in the button's centre, so a small offset in layout still hits it.
        int x = area.getX() + area.getWidth() / 2;
        int y = area.getY() + area.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        app.canvasView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        app.run(100);
        app.canvasView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        app.run(100);
        draw();
    }

    /** The remaining time once the canvas has painted (a typed time is applied at paint). */
    private int remaining() {
        shown();
        return timer().getRemainingSeconds();
    }

    private boolean running() {
        // isActive is true at Ready, as after Stop, so running means neither ready nor ended, with
        // time left.
        return !timer().isActive() && !timer().hasStopped() && timer().getRemainingSeconds() > 0;
    }

    private static int count(Bitmap b, int color) {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Counts exact colour matches only, so antialiased edge pixels are not included.
        return (int) Arrays.stream(pixels).filter(c -> c == color).count();
    }

    private Bitmap draw() {
        View v = app.canvasView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void canvasViewDrawsAndTakesInput() throws Exception {
        open();
        assertTrue(app.canvasView().isFocusable() && app.canvasView().hasFocus());
        // Hidden behind the Times list and shown again: the key repeater is made again.
        choose("Times");
        assertTrue(until(() -> app.canvasView() == null));
        choose("Back");
        assertTrue(until(() -> app.canvasView() != null));
        // A digit typed, then a repaint and a pause of over a second, then another digit still
        // combine: 4 then 0 reads as 40 seconds.
        key(KEYCODE_4);
        screen.canvas.refresh();
        app.run(1200);
        key(KEYCODE_0);
        assertEquals(40, remaining());
        // onDraw paints through AndroidGraphics: header band, dark digits, labelled buttons.
        Bitmap b = draw();
        assertEquals(0xFFDDDDFF, b.getPixel(1, 1));
        assertTrue(count(b, 0xFF000066) > 500);
        assertTrue(shown().containsAll(Arrays.asList("Ready", "1:00", "Clear", "Start")));
        // A size change lays the buttons out again inside the new width.
        int w = app.canvasView().getWidth();
        int h = app.canvasView().getHeight();
        // At full width the 4:00 button reaches past x 200; after relaying out at width 200 it
        // fits inside, then the old width is restored before Start.
        assertTrue(button("4:00", -1).getRight() > 200);
        app.canvasView().layout(0, 0, 200, h);
        assertTrue(button("4:00", -1).getRight() <= 200);
        app.canvasView().layout(0, 0, w, h);
        tap("Start", -1);
        assertTrue(until(() -> running() && timer().getElapsedSeconds() >= 2));
        assertTrue(count(draw(), 0xFF3333FF) > 100); // progress bar in the header
        // A message wider than the screen is cut into single characters instead of looping.
        app.canvasView().layout(0, 0, 6, h);
        screen.canvas.showMessage("Lock");
        assertTrue(shown().containsAll(Arrays.asList("L", "o", "c", "k")));
    }

    @Test
    public void timesList() throws Exception {
        open();
        choose("Times");
        assertTrue(until(() -> app.texts().contains("Other")));
        // Other heads the list, then the presets sorted by length.
        assertTrue(app.texts().toString().startsWith("[Other, 1:00, 3:00, 4:00, 5:00,"));
        assertNotNull(((TextView) app.views(ListView.class).get(0).getChildAt(1)).getCompoundDrawables()[0]); // q24 icon
        assertTrue(app.menu().containsAll(Arrays.asList("Back", "Recent")));
        // Choosing a row starts the timer at once, and 300 becomes the first entry as the most
        // recent time.
        app.selectRow("5:00");
        assertTrue(until(() -> running() && timer().getRemainingSeconds() > 290));
        assertEquals(Integer.valueOf(300), timer().getEntries().get(0));
        choose("Stop");
        assertTrue(until(() -> timer().isActive() && app.menu().contains("Times")));
        choose("Times");
        choose("Recent");
        assertTrue(until(() -> app.menu().contains("Sort")
                && app.texts().toString().startsWith("[Other, 5:00, 1:00, 3:00,")));
        app.selectRow("Other");
        assertTrue(until(() -> app.canvasView() != null));
        // Other opens the canvas ready at zero, so a single 7 typed gives 7 seconds.
        assertEquals(0, remaining());
        assertTrue(timer().isActive());
        key(KEYCODE_7);
        assertEquals(7, remaining());
    }

    @Test
    public void editingTheTime() throws Exception {
        open();
        // Worked through below: 2 and 5 give 25, and # drops the last digit to give 2. Up adds a
        // second to give 3, and + adds a minute to give 63. Down then steps minutes, the part last
        // stepped, back to 3. Space clears to 0.
        key(KEYCODE_2, KEYCODE_5);
        assertEquals(25, remaining());
        key(KEYCODE_POUND);
        assertEquals(2, remaining());
        key(KEYCODE_DPAD_UP); // seconds up
        assertEquals(3, remaining());
        // The plus button is found by its key code, since several buttons may share a label.
        tap("+", 32496); // minutes up
        assertEquals(63, remaining());
        key(KEYCODE_DPAD_DOWN); // minutes down, the part last stepped
        assertEquals(3, remaining());
        key(KEYCODE_SPACE); // the clear key
        assertEquals(0, remaining());
        key(KEYCODE_9);
        assertEquals(9, remaining());
        choose("Clear");
        assertTrue(until(() -> remaining() == 0));
        tap("1:00", -1);
        assertTrue(until(() -> running() && timer().getRemainingSeconds() > 55));
    }

    @Test
    public void startCountsDownToTheEnd() throws Exception {
        open();
        key(KEYCODE_2);
        choose("Start");
        assertTrue(until(this::running));
        assertEquals(6, (int) field("m_displayFlags")); // remaining time, long format
        assertEquals(Integer.valueOf(2), timer().getEntries().get(0));
        List<Integer> seen = new ArrayList<>();
        // Each distinct remaining value seen before the stop is recorded, so [2, 1] shows the
        // count went down one second at a time and ended without showing 0 as running.
        assertTrue(until(() -> {
            int r = timer().getRemainingSeconds();
            if (!timer().hasStopped() && (seen.isEmpty() || seen.get(seen.size() - 1) != r)) {
                seen.add(r);
            }
            return timer().hasStopped();
        }));
        assertEquals(Arrays.asList(2, 1), seen);
        assertTrue(shown().containsAll(Arrays.asList("Quick Timer", "Time taken 0:02")));
        key(KEYCODE_3); // any key after the end: ready again with the same time
        assertTrue(until(() -> timer().isActive() && app.menu().contains("Start")));
        assertEquals(2, remaining());
        key(KEYCODE_DPAD_CENTER); // fire
        assertTrue(until(this::running));
        choose("Stop");
        assertTrue(until(() -> timer().isActive()));
        screen.setSetting(83, 1); // display mode Timer
        tap("Start", -1);
        assertTrue(until(this::running));
        assertEquals(5, (int) field("m_displayFlags")); // elapsed time, long format
        // In Timer mode the header still gives the total length, 0:02.
        assertTrue(shown().contains("0:02")); // the header gives the total
    }

    @Test
    public void pauseResumeStopRestart() throws Exception {
        open();
        key(KEYCODE_9, KEYCODE_DPAD_CENTER);
        // Restart is offered from the start on
        assertTrue(until(() -> running() && timer().getElapsedSeconds() >= 1 && app.menu().contains("Restart")));
        choose("Pause");
        assertTrue(until(() -> timer().isPaused() && app.menu().contains("Resume")));
        assertTrue(shown().contains("PAUSED"));
        choose("Resume");
        assertTrue(until(() -> !timer().isPaused() && app.menu().contains("Pause")));
        // Space pauses a running timer; on a ready timer, as in editingTheTime, it clears the time
        // instead.
        key(KEYCODE_SPACE);
        assertTrue(until(() -> timer().isPaused()));
        key(KEYCODE_3); // any key resumes
        assertTrue(until(() -> !timer().isPaused() && app.menu().contains("Restart")));
        choose("Restart");
        assertTrue(until(() -> timer().getRemainingSeconds() == 9 && running()));
        key(KEYCODE_S); // lower-case s stops
        assertTrue(until(() -> timer().isActive() && app.menu().contains("Start")));
        // Stopping returns to ready with the typed 9 seconds, not what was left.
        assertEquals(9, remaining());
        key(KEYCODE_DPAD_CENTER);
        assertTrue(until(this::running));
        choose("Stop");
        assertTrue(until(() -> timer().isActive() && app.menu().contains("Times")));
    }

    @Test
    public void startsRightAfterTheAppIsLeftAndResumed() throws Exception {
        open();
        key(KEYCODE_1);
        // Leaves the app; the runUntil below returns after at most two seconds even if no second
        // boundary was seen.
        app.controller.pause().stop();
        // The worker's first pass after a return waits up to the next whole second before it
        // shows the timer again: the return comes just after one, and Start well before the next.
        app.runUntil(() -> System.currentTimeMillis() % 1000 < 100, 2000);
        app.controller.restart().resume(); // onRestart, onStart, onResume, as on a device
        app.run(200);
        choose("Start");
        // Start took effect after the return: the timer left the ready state.
        assertTrue(until(() -> !timer().isActive()));
    }

    @Test
    public void volume() throws Exception {
        open();
        key(KEYCODE_9, KEYCODE_DPAD_CENTER);
        // Volume starts at 80, and each Volume + or Volume - moves it by ten.
        assertEquals(80, screen.getSetting(2));
        choose("Volume +");
        assertTrue(until(() -> screen.getSetting(2) == 90));
        choose("Volume +");
        assertTrue(until(() -> screen.getSetting(2) == 100));
        key(KEYCODE_2); // volume key 9, already at the top
        assertEquals(100, screen.getSetting(2));
        assertTrue(shown().contains("Audio Level 100"));
        key(KEYCODE_8); // volume key 15
        assertEquals(90, screen.getSetting(2));
        assertTrue(shown().contains("Audio Level 90"));
        choose("Volume -");
        assertTrue(until(() -> screen.getSetting(2) == 80));
    }

    @Test
    public void backlight() throws Exception {
        open();
        key(KEYCODE_9, KEYCODE_DPAD_CENTER);
        // The screen is kept awake while running until Backlight Off turns that off.
        assertTrue(screen.isKeepAwake());
        choose("Backlight Off");
        assertTrue(until(() -> !screen.isKeepAwake()));
        choose("Backlight On");
        assertTrue(until(() -> screen.isKeepAwake()));
    }

    @Test
    public void rules() throws Exception {
        open();
        // Typed digits read as h:mm:ss, a tens digit of 6 to 9 carrying into the next unit.
        key(KEYCODE_1, KEYCODE_9, KEYCODE_0);
        assertEquals(150, remaining());
        key(KEYCODE_SPACE);
        key(KEYCODE_1, KEYCODE_7, KEYCODE_9, KEYCODE_4, KEYCODE_5);
        // 1 7 9 4 5 reads as 1:79:45, which carries to 2:19:45.
        assertEquals(2 * 3600 + 19 * 60 + 45, remaining());
        key(KEYCODE_6); // five digits at most: the oldest goes
        // With a sixth digit the 1 is dropped, leaving 7:94:56, which is 8:34:56.
        assertEquals(8 * 3600 + 34 * 60 + 56, remaining());
        // Presets: the latest first, no repeats, twelve at most; the canvas shows them sorted.
        timer().recordDuration(180);
        // 180 moves to the front rather than repeating, then 5 goes in ahead of it. The list stays
        // at twelve, dropping the oldest, so 7200 is gone; getRecent(3) gives the three shortest
        // of the latest ones, sorted.
        timer().recordDuration(5);
        List<Object> recent = new ArrayList<>(timer().getEntries());
        assertEquals(Arrays.asList(5, 180, 60, 240), recent.subList(0, 4));
        assertEquals(12, recent.size());
        assertFalse(recent.contains(7200));
        assertEquals(Arrays.asList(5, 60, 180), timer().getSettings().getRecent(3));
        // Paused seconds do not count.
        key(KEYCODE_SPACE);
        key(KEYCODE_9, KEYCODE_DPAD_CENTER);
        assertTrue(until(() -> running() && timer().getElapsedSeconds() >= 1));
        timer().setPaused(true);
        int left = timer().getRemainingSeconds();
        // Over two seconds of paused running leave the remaining time unchanged; after resume at
        // most one second may tick off.
        app.run(2200);
        assertEquals(left, timer().getRemainingSeconds());
        timer().resume();
        assertTrue(timer().getRemainingSeconds() >= left - 1);
        // Volume stays within 0 to 100.
        screen.adjustVolume(-500);
        assertEquals(0, screen.getSetting(2));
        screen.adjustVolume(500);
        assertEquals(100, screen.getSetting(2));
        // fillArc fills a pie slice (MIDP), not a chord.
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        AndroidGraphics g = new AndroidGraphics();
        g.setCanvas(new Canvas(b));
        g.setColor(0xFF0000);
        // With MIDP angles, counterclockwise from three o'clock, 90 to -90 fills the top-right
        // quarter. The pixel at 55,45 just right of and above the centre lies inside a pie slice
        // but outside a chord between the arc ends. The pixel at 45,55 is outside either way.
        g.fillArc(0, 0, 100, 100, 90, -90);
        assertEquals(0xFFFF0000, b.getPixel(55, 45));
        assertEquals(0, b.getPixel(45, 55));
        // Digits drawn again at a new x, same size, move there.
        SevenSegmentRenderer digits = new SevenSegmentRenderer();
        // The renderer is reused: the same digit drawn first at x 50 and then at x 250 on a new
        // bitmap must show dark segments in the right half of the second bitmap.
        digits.measureAndDraw(g, "8", 50, 0, 100, 100, -1);
        Bitmap moved = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        g.setCanvas(new Canvas(moved));
        digits.measureAndDraw(g, "8", 250, 0, 100, 100, -1);
        assertTrue(count(Bitmap.createBitmap(moved, 150, 0, 150, 100), 0xFF000066) > 100);
    }
}
