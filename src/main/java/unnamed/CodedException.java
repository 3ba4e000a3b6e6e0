package unnamed;

/**
 * A failure with a number and its details (1051: an HTTP reply other than 200, the details being
 * the code and the response message).
 */
public final class CodedException extends Exception {
	public CodedException(int code, Object details) {
		super(code + " " + details);
	}
}
