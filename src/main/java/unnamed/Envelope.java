package unnamed;

/**
 * A body sent under a random id. A reply is accepted only if it carries the id of the request.
 */
public final class Envelope {
    private long id;
    private Object body;

    public Envelope(long id, Object body) {
        this.id = id;
        this.body = body;
    }

    public final long getId() {
        return id;
    }

    public final Object getBody() {
        return body;
    }

    public final boolean matches(Envelope other) {
        return other != null && other.id == id;
    }
}
