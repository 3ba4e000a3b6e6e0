/*
 * Checked exception that turns a numeric message code into its text through Messages.get and keeps
 * the underlying cause.
 */
package unnamed;

/**
 * A failed request to the licence server. The message is the text of the code in Messages
 * (10 service unavailable, 32 registration failed, 3204 bad licence code).
 */
public final class RemoteException extends Exception {
	public RemoteException(int code, Throwable cause) {
		super(Messages.get(code), cause);
	}
}
