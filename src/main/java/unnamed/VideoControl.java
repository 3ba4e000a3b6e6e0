/*
 * A control with no state or methods of its own; players list it among their controls.
 */
package unnamed;

public final class VideoControl implements Control {

    public VideoControl() {
    }
}
