/*
 * Test driver that builds the QuickTimer activity, optionally seeds a licence record, and runs its
 * lifecycle under Robolectric. Time moves in 20 ms steps that idle the main looper and also sleep,
 * so timers on the looper and the app's own threads both advance with the wall clock. Menus are
 * read and chosen by rebuilding the options menu each time, and screen text is gathered from the
 * window and the latest dialog. Tests combine these: wait with runUntil for a text or menu label,
 * then act with choose or selectRow.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import uk.co.zenleza.android.qt.QuickTimer;

/**
 * Starts the real QuickTimer activity under Robolectric and lets its threads and main looper run.
 */
public final class AppHarness {
    /**
     * controller drives the lifecycle; activity is the same instance, taken before setup so its
     * context can write the licence store first.
     */
    public final ActivityController<QuickTimer> controller;
    public final QuickTimer activity;

    public AppHarness() {
        this(false);
    }

    /**
     * With licensed true, the test itself writes the licence record of a licensed install (type 1,
     * a hundred days left, status checked today) before the app starts, as a key once applied does.
     */
    public AppHarness(boolean licensed) {
        controller = Robolectric.buildActivity(QuickTimer.class);
        activity = controller.get();
        if (licensed) {
            byte[] block = new byte[100];
            // Whole days since the Unix epoch in UTC; 1,700,000,000,000 ms gives day 19,675. The
            // two-byte day fields below hold such numbers.
            int today = (int) (System.currentTimeMillis() / 86400000L);
            // Each call stores its first argument in block at the offset given by the third, over
            // the number of bytes given by the fourth; bytes not written stay zero.
            LicenceManager.writeLong('v', block, 0, 1);
            LicenceManager.writeLong(4, block, 1, 2);
            LicenceManager.writeLong(System.currentTimeMillis(), block, 3, 8);
            LicenceManager.writeLong(today + 100, block, 29, 2);
            LicenceManager.writeLong(1, block, 35, 1);
            LicenceManager.writeLong(today, block, 36, 2);
            // The block goes into an Envelope with id 1 and is encoded by Packet; those bytes are
            // the record added to the store.
            byte[] record = new Packet().encode(new Envelope(1L, block));
            // Written and closed before setup, so the activity's first create already finds the
            // record.
            SqliteRecordStore store = SqliteRecordStore.openRecordStore(activity, "Quick TimerERS");
            store.addRecord(record, record.length);
            store.closeRecordStore();
        }
        // setup runs create, start, resume and the rest, so the constructor returns with the
        // activity on screen.
        controller.setup();
    }

    /** Runs the main looper, in step with the wall clock, for ms milliseconds. */
    public void run(long ms) {
        // run(300) takes about 15 steps, each 20 ms of looper time plus 20 ms of sleep.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs until the condition holds; false after timeoutMs. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before every step, so one that already holds returns true at
        // once without running the looper.
        while (!condition.getAsBoolean()) {
            // The timeout is wall clock and checked only between steps, so a call can overrun it
            // by about one step.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private void step() {
        // idleFor moves the main looper's clock on by 20 ms and runs whatever falls due; the sleep
        // gives the app's background threads the same 20 ms of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** The labels of the options menu, as the activity builds it. */
    public List<String> menu() {
        List<String> labels = new ArrayList<>();
        Menu menu = optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            labels.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return labels;
    }

    /** Chooses the options menu item with this label, as a user does; false if there is none. */
    public boolean choose(String label) {
        Menu menu = optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(String.valueOf(item.getTitle()))) {
                return activity.onOptionsItemSelected(item);
            }
        }
        return false;
    }

    private Menu optionsMenu() {
        // A fresh menu is built and prepared on every call, so its labels follow the activity's
        // current state; choose hands an item of that fresh menu to onOptionsItemSelected.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Dismisses notices with OK until the text shows, at most ten times; false if it never does. */
    public boolean confirmUntil(String text, long timeoutMs) {
        for (int i = 0; i < 10; i++) {
            // Each round waits for either the text or an OK item; when OK came first it is chosen
            // and the looper runs 300 ms. Ten rounds of a 15000 ms wait can take about 150 s
            // before false.
            if (runUntil(() -> texts().contains(text) || menu().contains("OK"), timeoutMs)
                    && texts().contains(text)) {
                return true;
            }
            choose("OK");
            run(300);
        }
        return false;
    }

    /** The app's controller: the timer screen of QuickTimer. */
    public BaseTimerScreen screen() {
        // The cast assumes the controller is a BaseTimerScreen; any other kind throws
        // ClassCastException.
        return (BaseTimerScreen) activity.getController();
    }

    /** The views of this type below root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order walk: a matching group is listed before its children.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The views of this type on the window. */
    public <T extends View> List<T> views(Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    /** The timer canvas's View on the window, or null while another screen shows. */
    public View canvasView() {
        for (View view : views(View.class)) {
            // Matched by simple class name; the first match in layout order is returned.
            if (view.getClass().getSimpleName().equals("CanvasView")) {
                return view;
            }
        }
        return null;
    }

    /** Waits for the row of the list shown that has this text, then taps it as a user does. */
    public void selectRow(String text) {
        // The wait's result is ignored; a row that never shows ends in the AssertionError below.
        runUntil(() -> texts().contains(text), 5000);
        // Only the first ListView on the window is searched, and its items must be ListElement, or
        // the cast throws.
        ListView list = views(ListView.class).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(((ListElement) list.getItemAtPosition(i)).text)) {
                // The i-th child view stands in as the clicked row, which matches position i while
                // the first row is at the top of the list.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(text + " is not a row of the list");
    }

    /** The texts shown: the window's text views, then the latest dialog's, if it is showing. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the latest dialog is read, and only while it shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, which is not descended into.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, so blank fields never appear in the list.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the window at 480x800 into a PNG file. */
    public void screenshot(File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Measure and layout fix the size at 480x800 whatever the emulated screen is, so the views
        // match the bitmap drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Parent directories are made first; PNG is lossless, so the quality argument 100 is
        // ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
