package unnamed;

/**
 * Marker for the controls a Player hands out from getControls, such as VolumeControl and
 * VideoControl.
 */
public interface Control {
}
