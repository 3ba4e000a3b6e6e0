/*
 * Exposes one shared instance through INSTANCE, created when the class initialises.
 */
package unnamed;

public final class SharedInstance {
  public static final SharedInstance INSTANCE = new SharedInstance();

  static {
    new SharedInstance();
  }
}
