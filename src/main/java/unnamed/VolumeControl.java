/*
 * Sets a media player's left and right volume from a 0 to 100 level, picking one of eleven fixed
 * gains by tens.
 */
package unnamed;

import android.media.MediaPlayer;

public final class VolumeControl implements Control {

    private MediaPlayer player;
    private int volume;
    private final float[] volumeLevels = new float[]{0.00f, 0.11f, 0.16f, 0.21f, 0.26f, 0.33f, 0.41f, 0.51f, 0.64f, 0.80f, 1.00f};

    public VolumeControl(MediaPlayer player) {
        this.player = player;
    }

    public final void setVolume(int level) {
        volume = Math.min(level, 100);
        // For example 55 gives index 5 and gain 0.33; 100 and above give 1.00.
        float f = volumeLevels[volume / 10];
        player.setVolume(f, f);
    }
}
