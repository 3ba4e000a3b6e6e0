/*
 * An unchecked state error that players throw for unsupported sources, loop counts and failed
 * setup.
 */
package unnamed;

public final class PlayerStateException extends IllegalStateException {
    public PlayerStateException(String s) {
        super(s);
    }
}
