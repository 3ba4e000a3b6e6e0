/*
 * Starts a request on an HttpPostTask and polls a volatile result slot that setResult fills;
 * dispatch clears the slot before starting.
 */
package unnamed;

import java.util.Vector;

/**
 * Holds the result of a request that is handled on a background thread.
 */
public final class RequestHandle {
  private volatile Object m_result;

  /**
   * Polls every 50 ms until a result is set or maxTime runs out, returning null on timeout;
   * maxTime 120 sleeps twice, then gives up. SecurityException and RemoteException are thrown as
   * they are, and any other exception is printed and wrapped in a RemoteException with code 10.
   */
  public final Packet waitForResult(long maxTime) {
    try {
      for (;;) {
        maxTime -= 50;
        if (maxTime <= 0 || m_result != null) {
          break;
        }
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          throw e;
        }
      }

      if (m_result != null && m_result instanceof Exception) {
        Exception result = (Exception)m_result;
        if (result instanceof SecurityException) {
          throw result;
        } else {
          if (!(result instanceof RemoteException)) {
            result.printStackTrace();

            result = new RemoteException(10, result);
          }
          throw result;
        }
      }
      return (Packet)m_result;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public final void setResult(Object result) {
    this.m_result = result;
  }

  public final void dispatch(String url, Vector arguments) {
    this.m_result = null;
    new HttpPostTask().start(this, url, arguments);
  }

  // Rethrows checked exceptions from methods that do not declare them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
