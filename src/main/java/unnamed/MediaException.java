/*
 * A checked exception for media failures, with or without a message.
 */
package unnamed;

public final class MediaException extends Exception {

    public MediaException() {
        super();
    }

    public MediaException(String message) {
        super(message);
    }

}
