package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Utility class for providing access to a ByteArrayOutputStream
 */
final class MidiBuffer extends ByteArrayOutputStream {

    /**
     * Construct an instance with a given size
     */
    MidiBuffer(int size) {
        super(size);
    }

    /**
     * Convert the instance into a ByteArrayInputStream
     */
    public final ByteArrayInputStream asInputStream() {
        // Only the first count bytes are exposed. ByteArrayInputStream reads the array as it
        // stands rather than a copy.
        return new ByteArrayInputStream(buf, 0, count);
    }

    /**
     * Alter the value of a given byte in the internal byte array.
     */
    public final void setByteAt(int offset, byte value) {
        // The offset must be below count for the change to show in the output. No check is made
        // against count.
        buf[offset] = value;
    }
}
