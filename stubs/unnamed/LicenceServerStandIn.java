package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

/**
 * Stand-in for the vendor's licence server (http://licensing.example/servlet/registration), which
 * cannot be had. An HTTP server on a free loopback port: it reads the posted request (four Packet
 * objects, the last an Envelope) with the project's own Packet and answers HTTP 200 with one
 * Envelope of the request's id whose body refuses: no key, notice 3203 ("Registration for this
 * product is not possible, please contact vendor"), flags 0. It always refuses, whatever it is
 * sent. The app is pointed at it with the system property licence.url (see url()).
 */
public final class LicenceServerStandIn implements HttpHandler {
    private final HttpServer server;
    /** The requests received, each a Vector of the objects read from it. */
    public final Vector requests = new Vector();

    private LicenceServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Starts a stand-in on a free loopback port and sets licence.url to it.
     */
    public static LicenceServerStandIn start() throws IOException {
        LicenceServerStandIn standIn = new LicenceServerStandIn();
        System.setProperty("licence.url", standIn.url());
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/servlet/registration?AC=D";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        long id = 0;
        try {
            InputStream in = exchange.getRequestBody();
            Packet packet = new Packet();
            packet.readFrom(new DataInputStream(in));
            Vector request = new Vector();
            requests.addElement(request);
            for (int i = 0; i < 4; i++) {
                request.addElement(packet.readObject());
            }
            id = ((Envelope) request.elementAt(3)).getId();
        } catch (Exception e) {
            // An unreadable request is refused all the same.
        }
        Vector body = new Vector();
        body.addElement(null);
        body.addElement(new Integer(3203));
        body.addElement(new Integer(0));
        byte[] reply = new Packet().encode(new Envelope(id, body));
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }
}
