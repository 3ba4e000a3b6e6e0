/*
 * Adapts Android's MediaPlayer to the Player interface. The constructor turns the given source
 * into a single locator, copying streams and assets into a temporary cache file. realize builds a
 * fresh MediaPlayer, registers this object for all its callbacks, adds a volume and a video
 * control and sets the data source. prepare realizes when needed and prepares synchronously, and
 * start, pause, stop and close move the state field between 0, 100, 200, 300 and 400. Start,
 * pause, stop, close, completion and errors are reported to the optional listener, and finalize
 * deletes the temporary files.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public final class MediaPlayerWrapper implements OnBufferingUpdateListener, OnCompletionListener,
        OnErrorListener, OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener, Player {

    private static int bufferSize = 4096;
    private MediaPlayer mediaPlayer;
    /**
     * 1 plays once; only a negative count makes start loop, and counts of 2 or more are refused by
     * setLoopCount.
     */
    private int loopCount = 1;
    private Vector controls = new Vector();
    /**
     * 100 until realized, 200 realized, 300 prepared, paused or finished, 400 started, 0 after
     * close.
     */
    private int state = 100;
    private PlayerListener listener;
    /**
     * The constructor always stores exactly one source here; realize walks the array in order.
     */
    private Object[] locators;
    /**
     * Copies this player made in the cache directory, deleted by finalize; null when none were
     * made.
     */
    private HashSet tempFiles;

    public MediaPlayerWrapper() {
    }

    public MediaPlayerWrapper(Object obj) throws IOException {
        this();
        InputStream own = null;
        if (obj instanceof AssetFileDescriptor) {
            AssetFileDescriptor afd = (AssetFileDescriptor) obj;
            obj = own = afd.createInputStream();
            if ((bufferSize & 0x00) != 0) {
                String message = this + " created InputStream from " + afd;
            }

        }
        if (obj instanceof InputStream) {
            File f = copyToTempFile((InputStream) obj);
            // the stream made from an asset above is this player's own, so it is closed here
            if (own != null) {
                own.close();
            }
            if (tempFiles == null) {
                tempFiles = new HashSet();
            }
            tempFiles.add(f);
            locators = new Object[]{f};
        } else {

            // file:// locators are kept as files, which realize opens for their descriptors
            if (obj instanceof String) {
                String aString = (String) obj;
                if (aString.startsWith("file://")) {
                    obj = new File(aString.substring(7));
                }
            }
            locators = new Object[]{obj};
        }
    }

    /**
     * Copies the whole stream in 1000-byte chunks into a new temporary file in the app's cache
     * directory and returns it. The input is not closed; the output is flushed and closed even
     * when reading fails, with errors from closing ignored.
     */
    private static File copyToTempFile(InputStream input) throws IOException {
        File f = null;
        FileOutputStream out = null;
        try {
            BufferedInputStream bis = new BufferedInputStream(input, 1000);
            byte[] buffer = new byte[1000];
            int len;
            f = File.createTempFile("isl", ".tmp", AndroidPlatform.context.getCacheDir());
            if ((bufferSize & 0x00) != 0) {
                String message = "AndroidPlayer created temp file " + f.getName();
            }
            // Also marked for deletion at VM exit, besides the deletion in finalize.
            f.deleteOnExit();
            out = new FileOutputStream(f);
            while ((len = bis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

        } catch (IOException ex) {
            throw ex;
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
        return f;

    }

    /**
     * Realizes the player by creating the MediaPlayer, its controls and
     * setting its data source.
     *
     */
    public final void realize() {
        // Each call replaces mediaPlayer with a new one; the controls list is emptied next so
        // repeated calls do not collect duplicate controls.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        controls.setSize(0);
        ((AudioManager) AndroidPlatform.context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume control is always first in the controls list, ahead of the video control.
        controls.addElement(new VolumeControl(mediaPlayer));
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setScreenOnWhilePlaying(true);
        PlayerStateException pse = null;
        for (int i = 0; i < locators.length; i++) {
            Object io = locators[i];
            if ((bufferSize & 0x00) != 0) {
                String message = this + " " + i + " realize " + io;
            }
            try {
                if (io instanceof File) {
                    // the player keeps its own copy of the descriptor, so the stream is closed
                    FileInputStream in = new FileInputStream((File) io);
                    mediaPlayer.setDataSource(in.getFD());
                    in.close();
                } else if (io instanceof AssetFileDescriptor) {
                    AssetFileDescriptor afd = (AssetFileDescriptor) io;
                    // Only the asset's byte range within its file is played, not the whole file.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } else if (io instanceof FileDescriptor) {
                    mediaPlayer.setDataSource((FileDescriptor) io);
                } else if (io instanceof Uri) {
                    mediaPlayer.setDataSource(AndroidPlatform.context, (Uri) io);
                } else if (io instanceof String) {
                    mediaPlayer.setDataSource((String) io);
                } else {
                    // Falls into the catch below and becomes the pending error, like any other
                    // failure.
                    throw new PlayerStateException("Media locator " + io + " is not supported");
                }
                // only the outcome of the last locator counts
                pse = null;
            } catch (Exception e) {
                if ((bufferSize & 0x00) != 0) {
                    String message = this + " got " + e;
                }
                e.printStackTrace();
                pse = new PlayerStateException(e.getMessage());
            }
        }
        if (pse != null) {
            // On failure state is not set to 200, so a later prepare from 100 or 0 calls realize
            // again.
            throw pse;
        }
        if (mediaPlayer.getVideoHeight() > 0) {
            controls.addElement(new VideoControl());
        } else {
            if ((bufferSize & 0x00) != 0) {
                String message = this + " video height is zero, adding VC anyway!";
            }
            controls.addElement(new VideoControl());
        }

        state = 200;

    }

    /**
     * Counts of 2 or more throw; a negative count means endless looping at start, and 0 or 1 play
     * once.
     */
    public final void setLoopCount(final int count) {
        if (count >= 2) {
            throw new PlayerStateException("Loop count " + count + " not supported");
        }
        loopCount = count;
    }

    public final void setListener(final PlayerListener listener) {
        this.listener = listener;
    }

    public final void prepare() {
        // State 300 is also set by pause and onCompletion, so prepare does nothing after those,
        // nor on a started player (400), which keeps its MediaPlayer.
        if (state == 300 || state == 400) {
            return;
        }
        try {
            // From 100 or 0 a new MediaPlayer is realized first; after realize (200) the existing
            // one is used.
            if (state != 200) {
                realize();
            }
            // Blocks until the source is ready; an IOException becomes a PlayerStateException and
            // the state does not advance to 300.
            mediaPlayer.prepare();
            Control vc = null;
            if (mediaPlayer != null) {
                for (int i = 0; i < controls.size(); i++) {
                    Control c = (Control) controls.elementAt(i);
                    if (c.getClass().getName().endsWith("VideoControl")) {
                        vc = c;
                        break;
                    }
                }
            }
            if (vc == null) {
                int h = mediaPlayer.getVideoHeight();
                if ((bufferSize & 0x00) != 0) {
                    String message = this + " video height after prepare: " + h;
                }
                if (h > 0) {
                    controls.addElement(new VideoControl());
                }
            }
            state = 300;
        } catch (IOException ex) {
            throw new PlayerStateException(ex.getMessage());
        }
    }

    /**
     * The listener gets "stopped" then "closed". The player is released and returned to 100, so
     * the next prepare realizes again. With no MediaPlayer (after stop or close) it does nothing.
     */
    public final void stop() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.pause();

        state = 300;
        if (listener != null) {
            listener.notifyEvent("stopped");
        }
        close();
        // close has just set 0; 100 is set after it so the player reads as unrealized rather than
        // closed.
        state = 100;


    }

    /**
     * Needs a MediaPlayer, so realize and prepare must come first; a negative loop count turns on
     * endless looping before playback starts.
     */
    public final void start() {
        boolean looping = loopCount < 0;
        if ((bufferSize & 0x00) != 0) {
            String message = this + " setLooping " + looping;
        }
        mediaPlayer.setLooping(looping);
        mediaPlayer.start();
        state = 400;

        if (listener != null) {
            listener.notifyEvent("started");
        }
    }

    /**
     * Needs a MediaPlayer; state goes back to 300, so a later prepare returns at once and start
     * resumes playback.
     */
    public final void pause() {
        mediaPlayer.pause();
        state = 300;

        if (listener != null) {
            listener.notifyEvent("stopped");
        }
    }

    /**
     * Only a call that finds a MediaPlayer releases it, sets state 0 and sends "closed"; later
     * calls do nothing. Temporary files stay until finalize.
     */
    public final void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            state = 0;
            if (listener != null) {
                listener.notifyEvent("closed");
            }
        }
    }

    /**
     * Runs when the player is collected; deletes each temporary copy without checking whether the
     * deletion succeeded.
     */
    @Override
    public final void finalize() {
        if (tempFiles != null) {
            Iterator it = tempFiles.iterator();
            while (it.hasNext()) {
                File f = (File) it.next();
                if ((bufferSize & 0x00) != 0) {
                    String message = this + " deleting " + f.getName();
                }
                f.delete();
            }

        }
    }

    /**
     * Returns null while there is no MediaPlayer (before realize, or after stop or close);
     * otherwise a new array with the volume control first.
     */
    public final Control[] getControls() {
        Control[] arr = null;
        if (mediaPlayer != null) {
            arr = new Control[controls.size()];
            controls.toArray(arr);
        }
        return arr;
    }

    public final int getState() {
        return state;
    }

    /**
     * Needs a MediaPlayer; seeks back to the start without changing state or telling the listener.
     */
    public final void rewind() {
        mediaPlayer.seekTo(0);
    }

    public final void onBufferingUpdate(MediaPlayer player, int percent) {
        if ((bufferSize & 0x00) != 0) {
            String message = this + " buf " + player + " " + percent;
        }
    }

    /**
     * Playback end sets state 300 and reports "endOfMedia"; the MediaPlayer is kept, so start can
     * be called again.
     */
    public final void onCompletion(MediaPlayer mp) {
        if ((bufferSize & 0x00) != 0) {
            String message = this + " completed " + mp;
        }
        state = 300;
        if (listener != null) {
            listener.notifyEvent("endOfMedia");
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion; with no listener it returns false and onCompletion follows.
     */
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        if ((bufferSize & 0x00) != 0) {
            String message = this + " error " + mp + " what:" + what + " extra:" + extra;
        }
        if (listener != null) {
            String detail = "what:" + what + " extra:" + extra;
            listener.notifyEvent("error");
            return true;
        }
        return false;
    }

    public final void onPrepared(MediaPlayer mp) {
        if ((bufferSize & 0x00) != 0) {
            String message = this + " prepared " + mp;
        }
    }

    public final void onSeekComplete(MediaPlayer mp) {
        if ((bufferSize & 0x00) != 0) {
            String message = this + " seeked " + mp;
        }
    }

    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if ((bufferSize & 0x00) != 0) {
            String message = this + " " + mp + " video size now " + width + "x" + height;
        }
    }
}
