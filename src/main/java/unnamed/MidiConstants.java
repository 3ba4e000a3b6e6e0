package unnamed;

/**
 * This interface defines constants used for creation of MIDI sequences
 */
public interface MidiConstants {

    final static byte[] midiHeader = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, // midi type 0 (single track)
        0, 1, 0, 96
    };
    /**
     * The four zero bytes after "MTrk" are the track length. buildMidi fills them in after the
     * track is written.
     */
    final static byte[] trackHeader = {'M', 'T', 'r', 'k', 0, 0, 0, 0, 0, (byte) 0xFF, 0x58, 0x04, 0x04, 0x02
        , 0x18, 0x08, 0x00, (byte) 0xFF, 0x51, 0x03, 0x03, 0x0D, 0x40
    };
    /**
     * Data to terminate a track
     */
    final static byte[] endOfTrack = {0, (byte) 0xFF, 0x2F, 0x00};

}
