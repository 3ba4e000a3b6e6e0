/*
 * Serializes a tree of values into a tagged binary form with DataOutputStream and reads it back
 * with DataInputStream. encode points the writer at a fresh in-memory buffer, writes one object
 * and returns the bytes; decode wraps an array and reads one object. The stream-level methods let
 * a caller write or read several objects in sequence on its own stream. output, buffer and input
 * are instance fields, so one Packet serves one stream at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes and reads typed objects: null, Integer, Long, Byte, String, byte[], Vector and Envelope,
 * nested to any depth. Each object is a type byte (1 to 8) followed by its value, so encoded data
 * never starts with the chain block magic (127). Reading stops after the object, so trailing
 * padding is ignored.
 */
public final class Packet {
    /**
     * Tags written before each value. readObject switches on the same numbers, so both lists must
     * agree, and a number must not change once data using it is stored.
     */
    private static final int NULL = 1;
    private static final int INTEGER = 2;
    private static final int LONG = 3;
    private static final int BYTE = 4;
    private static final int STRING = 5;
    private static final int BYTES = 6;
    private static final int VECTOR = 7;
    private static final int ENVELOPE = 8;

    private DataOutputStream output;
    private ByteArrayOutputStream buffer;
    private DataInputStream input;

    public final byte[] encode(Object value) {
        // write(null) must come first, since toBytes reads the buffer it creates.
        write(null);
        setObject(value);
        return toBytes();
    }

    public final Object decode(byte[] data) throws IOException {
        read(data);
        return getObject();
    }

    public final void setOutput(DataOutputStream out) {
        output = out;
    }

    /**
     * With out null, objects are collected in a buffer that toBytes returns.
     */
    public final void write(DataOutputStream out) {
        buffer = null;
        if (out == null) {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
        }
        setOutput(out);
    }

    public final void setObject(Object value) {
        writeObject(value);
    }

    /**
     * Stream failures are thrown unchecked; any other type than those listed above throws
     * IllegalArgumentException.
     */
    public final void writeObject(Object value) {
        try {
            DataOutputStream out = output;
            if (value == null) {
                out.writeByte(NULL);
            } else if (value instanceof Integer) {
                // For example Integer 5 becomes the bytes 02 00 00 00 05: the tag, then four
                // big-endian bytes.
                out.writeByte(INTEGER);
                out.writeInt(((Integer) value).intValue());
            } else if (value instanceof Long) {
                out.writeByte(LONG);
                out.writeLong(((Long) value).longValue());
            } else if (value instanceof Byte) {
                out.writeByte(BYTE);
                out.writeByte(((Byte) value).byteValue());
            } else if (value instanceof String) {
                out.writeByte(STRING);
                // writeUTF stores modified UTF-8 behind a two-byte length, so a string encoding to
                // more than 65535 bytes throws UTFDataFormatException.
                out.writeUTF((String) value);
            } else if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                out.writeByte(BYTES);
                // The length goes first so readObject can size the array before reading it.
                out.writeInt(bytes.length);
                out.write(bytes);
            } else if (value instanceof Vector) {
                Vector elements = (Vector) value;
                out.writeByte(VECTOR);
                // Elements follow the count, each written by this same method, so nesting
                // recurses. For example a Vector holding null and Byte 7 is 07 00 00 00 02 01 04
                // 07.
                out.writeInt(elements.size());
                for (int i = 0; i < elements.size(); i++) {
                    writeObject(elements.elementAt(i));
                }
            } else if (value instanceof Envelope) {
                Envelope envelope = (Envelope) value;
                out.writeByte(ENVELOPE);
                out.writeLong(envelope.getId());
                writeObject(envelope.getBody());
            } else {
                throw new IllegalArgumentException("Cannot write " + value.getClass().getName());
            }
            // Flushing after each value pushes it through to the underlying stream; nested calls
            // flush as well.
            out.flush();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    public final byte[] toBytes() {
        return buffer.toByteArray();
    }

    public final void readFrom(DataInputStream in) {
        input = in;
    }

    public final void read(byte[] data) {
        readFrom(new DataInputStream(new ByteArrayInputStream(data)));
    }

    public final Object getObject() throws IOException {
        return readObject();
    }

    /**
     * Reads the next object. An unknown type byte throws IOException.
     */
    public final Object readObject() throws IOException {
        DataInputStream in = input;
        // Read unsigned, so every tag is 0 to 255, and any value outside 1 to 8 reaches the
        // default branch.
        int type = in.readUnsignedByte();
        switch (type) {
        case NULL:
            return null;
        case INTEGER:
            return new Integer(in.readInt());
        case LONG:
            return new Long(in.readLong());
        case BYTE:
            return new Byte(in.readByte());
        case STRING:
            return in.readUTF();
        case BYTES: {
            // The array is sized from the stored length before readFully, which throws
            // EOFException if the data ends early.
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return bytes;
        }
        case VECTOR: {
            int count = in.readInt();
            Vector elements = new Vector();
            for (int i = 0; i < count; i++) {
                elements.addElement(readObject());
            }
            return elements;
        }
        case ENVELOPE: {
            long id = in.readLong();
            return new Envelope(id, readObject());
        }
        default:
            throw new IOException("Unknown packet type " + type);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast checks nothing and the exception is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
