/*
 * Opens a writable Connection for a URL string, choosing file storage or an output-enabled
 * HttpURLConnection by a case-insensitive scheme prefix.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ConnectionFactory {
	public static Connection openForWrite(String spec) throws IOException {
		Connection connection;
		String lower = spec.toLowerCase();
		if (lower.startsWith("file:")) {
			FileStorage storage = new FileStorage(spec);
			if (!storage.isWritable()) {
				throw new IOException("Can not write to " + spec);
			}
			connection = storage;
		} else if (lower.startsWith("http:")) {
			HttpURLConnection httpConnection = (HttpURLConnection) new URL(spec).openConnection();
			httpConnection.setDoOutput(true);
			connection = new JavaHttpConnection(httpConnection);
		} else {
			// Any other scheme, including "https:", which does not start with "http:", ends up
			// here.
			throw new IOException("Can not open " + spec);
		}
		return connection;
	}
}
