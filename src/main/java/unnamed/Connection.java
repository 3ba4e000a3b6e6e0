package unnamed;

/**
 * A connection opened by ConnectionFactory: an HTTP connection or a file.
 */
public interface Connection {
}
