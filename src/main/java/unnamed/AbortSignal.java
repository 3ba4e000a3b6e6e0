/*
 * Unchecked error that MenuManager throws to unwind waits after an abort.
 */
package unnamed;

public final class AbortSignal extends Error {
}
