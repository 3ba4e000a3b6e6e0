/*
 * IOException subtype with no message or cause, recognized only by type.
 */
package unnamed;

import java.io.IOException;

public final class DataIOException extends IOException {
  public DataIOException() {}
}
