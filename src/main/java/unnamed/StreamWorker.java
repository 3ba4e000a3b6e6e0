/*
 * Runnable base for request workers. start stores the result handle, URL and arguments, then runs
 * the subclass's run method on a new thread. handle, input and output are never assigned here, so
 * subclasses set them. The helpers then write the arguments, read the reply and close the streams.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class StreamWorker implements Runnable {
  protected RequestHandle response;
  protected String url;
  private Vector arguments;
  private Thread worker;

  protected Connection handle;
  protected InputStream input;
  protected OutputStream output;

  /**
   * Writes each argument in order into one Packet over the output stream.
   */
  protected final void sendArguments() {
    Packet packet = new Packet();
    packet.setOutput(new DataOutputStream(output));

    try {
      for (int i = 0; i < arguments.size(); ++i) {
        packet.writeObject(arguments.elementAt(i));
      }
    } catch (Exception e) {
      throw e;
    }
  }

  public final void start(RequestHandle response, String url, Vector arguments) {
    this.response = response;
    this.arguments = arguments;
    this.url = url;
    this.worker = new Thread(this);
    this.worker.start();
  }

  /**
   * Reads the input stream to its end in 100-byte chunks, then parses the whole buffer into a
   * Packet. Any exception is returned in place of the Packet rather than thrown, matching
   * waitForResult, which rethrows an Exception result.
   */
  protected final Object readResponse() {
    Object result;
    try {
      Packet packet = new Packet();
      result = packet;

      ByteArrayOutputStream received = new ByteArrayOutputStream();
      byte[] buffer = new byte[100];
      int readLength = -1;
      while ((readLength = input.read(buffer)) != -1) {
        received.write(buffer, 0, readLength);
      }
      received.flush();

      byte[] responseBuffer = received.toByteArray();
      packet.readFrom(new DataInputStream(new ByteArrayInputStream(responseBuffer)));
    } catch (Exception e) {
      result = e;
    }
    return result;
  }

  /**
   * Closes the input, the output and then the connection, each on its own; a failed close is
   * ignored and leaves that field set.
   */
  protected final void closeStreams() {
    if (input != null) {
      try {
        input.close();
        input = null;
      } catch (Exception e) {}
    }

    if (output != null) {
      try {
        output.close();
        output = null;
      } catch (Exception e) {}
    }

    if (handle != null) {
      try {
        ((JavaHttpConnection) handle).close();
        handle = null;
      } catch (Exception e) {}
    }
  }
}
