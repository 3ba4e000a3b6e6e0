package unnamed;

import android.content.Context;

/**
 * Stand-in for the outside background session that SessionInitThread builds (its library is not
 * available). It has no session behind it: there is no title, and close() only lets go of the
 * context.
 */
final class Session {
  private Context context;

  Session(final Context context) {
    this.context = context;
  }

  /**
   * The session's title; the stand-in has none.
   */
  final String getTitle() {
    return null;
  }

  final void close() {
    context = null;
  }
}
