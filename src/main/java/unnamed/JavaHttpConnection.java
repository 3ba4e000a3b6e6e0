/*
 * Adapts a java.net.HttpURLConnection to the Connection interface, with each method forwarding to
 * the wrapped connection. Headers and the request method must therefore be set before the response
 * or a stream is read, as HttpURLConnection requires. The checked exceptions from setting the
 * method and opening the output stream are rethrown unchanged through a generic helper, so those
 * two interface methods need no throws clause.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Wraps HttpURLConnection behind the Connection interface.
 */
public final class JavaHttpConnection implements Connection {
    private HttpURLConnection connection;

    JavaHttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public final String getHost() {
        return connection.getURL().getHost();
    }

    public final String getHeader(String name) {
        // getHeaderField gives null when the response has no header of that name.
        return connection.getHeaderField(name);
    }

    public final void setHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    public final int getPort() {
        // URL.getPort returns -1 when the URL names no port: that URL uses the protocol's default port.
        return connection.getURL().getPort() != -1 ? connection.getURL().getPort() : connection.getURL().getDefaultPort();
    }

    public final void setMethod(String method) {
        try {
            // setRequestMethod throws ProtocolException for a method it does not accept or once
            // connected, and that exception escapes here unchecked.
            connection.setRequestMethod(method);
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public final int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public final InputStream openInputStream() throws IOException {
        return connection.getInputStream();
    }

    public final String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public final void close() {
        connection.disconnect();
    }

    public final OutputStream openOutputStream() {
        try {
            return connection.getOutputStream();
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as it is, checked or not, and
     * the method never returns. Callers write throw before the call only so that their method ends
     * in a throw statement.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
