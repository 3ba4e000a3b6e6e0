/*
 * QuickTimerPage specialises the shared timer screen for this app. It sets a 30-day trial period
 * and the logo path, and sets timerMode to -1 after the base class registers its sounds. When no
 * stored record exists it sets checkDue, and it makes the canvas show a startup message and ignore
 * key code 82.
 */
package uk.co.zenleza.android.qt;

import java.util.Vector;

import unnamed.AlertList;
import unnamed.QuickTimerScreen;
import unnamed.RecordStoreAccess;
import unnamed.TimerCanvas;

public final class QuickTimerPage extends QuickTimerScreen {
    public QuickTimerPage(RecordStoreAccess rs) {
        super(rs);
    }
    
    @Override
    protected final int getTrialDays() {
        return 30;
    }
    
    @Override
    public final String getLogoPath(boolean check) {
        return "/images/quicktimericon.png";
    }
    
    @Override
    protected final void registerSounds(AlertList l) {
        super.registerSounds(l);
        
        // The assignment runs after the base registration, so it overrides any value the base
        // class set there.
        timerMode = -1;
    }
    
    @Override
    protected final byte[] initRecord(byte[] data) {
        // A null record means nothing was stored yet, so checkDue is raised before the base class
        // builds the record.
        if (data == null) checkDue = true;
        return super.initRecord(data);
    }
    
    @Override
    protected final TimerCanvas createCanvas() {
        TimerCanvas tc = super.createCanvas();
        tc.showMessage("QuickTimer");
        Vector v = new Vector();
        v.add(new Integer(82)); // menu key code
        // Keys in this list are passed to the canvas as ones it should not act on.
        tc.setIgnoredKeys(v);
        return tc;
    }
}
