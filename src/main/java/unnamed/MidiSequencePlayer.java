package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides the ability to play back an arbitrary MIDI sequence,
 * built from an array of note data.
 */
public final class MidiSequencePlayer extends SoundPlayer implements MidiConstants {

    private int trackLengthOffset; /* Position of the track length bytes */
    private MidiBuffer midiData; /* The generated MIDI data */
    private int[][] noteData; /* The data for each note */
    /**
     * 0 means no mode, so volume changes never trigger a rebuild. Only useLinearVolume sets a mode
     * (-2) in this class.
     */
    private int volumeMode; /* -2=linear, otherwise a computed function */
    private int currentVolume = 1; /* The computed MIDI volume level */
    private volatile boolean cancelled; /* Flag to cancel the building of the MIDI data */
    /**
     * The array is indexed by note number (0..255); bit c is set while the note is on in channel
     * c.
     */
    private int[] channelNotes = null; /* Per note, a bit mask of the channels where it is on */

    /**
     * Create a player for the given note data.
     */
    public MidiSequencePlayer(
            String name,
            int[][] theNotes) {
        super(name);
        // Clear any existing midi data
        if (midiData != null) {
            try {
                midiData.close();
                midiData = null;
            } catch (IOException e) {
            }
        }
        noteData = theNotes;
        Set curr = new HashSet();
        String[] types = new String[]{"audio/midi"};
        // The list always holds "audio/midi", so protocols is non-empty and the player is enabled.
        if ("audio/midi".equalsIgnoreCase(types[0])) {
            curr.add("file");
            curr.add("http");
        }
        String[] protocols = (String[]) curr.toArray(new String[0]);
        if (protocols.length > 0)
            super.setEnabled(true);// flag support only if we have required resources
        else
            setEnabled(false);
    }

    /**
     * Function to create the output volume level corresponding to the
     * percentage volume setting.
     */
    private int toMidiVolume(int volume) {
        // In linear mode, 100 gives 15 and 50 gives 7, with no lower clamp, so 0 gives 0.
        // Otherwise only levels above 75 count: 100 gives 15 and 80 gives 3, and anything that
        // works out at 0 or below is raised to 1.
        int newVolume;
        if (volumeMode == -2)
            newVolume = volume * 15 / 100;
        else {
              newVolume = (int) ((((volume) - 75) * 4) * 15) / 100;
            if (newVolume <= 0)
                newVolume = 1;
        }
        return newVolume;
    }

    //
    // Writes up to 5 bytes of the 7 bit data in each byte value of a variable length
    // value into a byte array, then copies the bytes with the high bit set to the output stream, 
    // apart from the last data byte which has an always clear "high bit".
    private static void writeVarLength(ByteArrayOutputStream output, int value) {
        // Seven bits are taken per byte, most significant group first, with the high bit set on
        // all but the last. For example, 200 is written as 0x81 0x48. Negative values write
        // nothing. Five bytes cover any positive int.
        int size = 0;
        if (value == 0)
            output.write(0);
        else {
            byte[] vlb = new byte[5];
            int val = value;
            while (val > 0) {
                int sb = val & 0x7F;
                if (size > 0)
                    sb = sb | 0x80;
                vlb[size++] = (byte) sb;
                val >>= 7;
            }
            while (size > 0)
                output.write(vlb[--size]);
        }
    }

    /**
     * Function to write note on or off to the output array. The channels in
     * which each note is on are tracked; if a note is switched on while it is
     * already on in that channel, an explicit note off is written first.
     */
    private void writeNoteEvent(ByteArrayOutputStream output, int delta, boolean noteOn, int channel, int note, int velocity) {
        // Note must be below 256 and channel below 16. If the note is already on in this channel,
        // a note off using the caller's delta is written first, and the note on follows at delta
        // 0.
        if (channelNotes == null)
            channelNotes = new int[0x100];                            // one channel bit mask per note
        int channelMask = channelNotes[note];
        int channelBit = 1 << channel;
        if (noteOn) {                                                 // note on
              if ((channelMask & channelBit) != 0) {
                writeVarLength(output, delta);                        // output delta time length
                output.write(0x80 | channel);                         // note off in current channel
                output.write(note);
                output.write(velocity);
                delta = 0;                                              // previous delta has been used
            } else
                channelMask |= channelBit;                            // set the bit
        } else
            channelMask &= ~channelBit;                               // clear the bit
        channelNotes[note] = channelMask;
        writeVarLength(output, delta);
        output.write((noteOn ? 0x90 : 0x80) | channel);               // output note on or note off
        output.write(note);
        output.write(velocity);
    }

    /**
     * Utility method to build an array containing the MIDI data, unless it has
     * already been built.
     */
    private MidiBuffer buildMidi() throws IOException {
        // Data is cached until applyVolume or the constructor drops it. The gc call runs first so
        // that freeMemory gives a fuller figure for the size check below.
        if (midiData == null) {                 // do not redo data if unchanged etc
              Runtime runtime = Runtime.getRuntime();
            runtime.gc();
            long freeMemory = runtime.freeMemory();
              int deltaTime = 0, emptyNoteTime = 0;
                                                // retain the delta time of the previous note.
              int[] channelVolume = new int[16];
                                                // current volume setting per channel
              int[] channelProgram = new int[16];
                                                // current program per channel
              boolean[] channelInUse = new boolean[16];
                                                // true if the channel has had notes sent
                                                // the channel is in use according to the notes data
              ByteArrayOutputStream midiOut = null;
            try {
                int note = 0;                         // note index
                int i, noteLength = noteData.length;
                // -------------- Write the Header/Track setup data to byte array stream -----------------
                byte[] mh = midiHeader;
                byte[] mt = trackHeader;
                byte[] eot = endOfTrack;
                midiOut = new MidiBuffer(mh.length + mt.length);
                midiOut.write(mh);
                                                // encode the midi header
                  trackLengthOffset = midiOut.size() + 4;
                                                // the track length follows the track tag
                midiOut.write(mt);
                                                // encode the track header
                                                // -------------- Write the track notes to byte array stream -----------------
                  for (i = 0; i < channelVolume.length; i++)
                    channelProgram[i] = channelVolume[i] = -1;
                int[] ed = new int[4];
                // This is reset here so that close() called during the build throws IOException at
                // the next note.
                cancelled = false;
                channelNotes = null;                  // notes left on by a failed or cancelled build
                for (note = 0; note < noteLength; note++) {
                      // For more than 50 notes, the size after the first twentieth is taken as
                      // 1/20 of the total. For example, with 1000 notes the check runs at note 50
                      // and fails if 20 times the bytes so far exceeds free memory.
                      int interruptLimit = noteLength / 20;
                    if (note == interruptLimit && noteLength > 50) {
                        midiOut.flush();
                                                  // test the memory usage
                          int currentSize = midiOut.size();
                        if ((currentSize * 20) > freeMemory)
                            throw new OutOfMemoryError("Available memory likely to be exceeded");
                    }
                    if (cancelled)
                        throw new java.io.IOException("Data changed, or cancelled");
                    // Each row needs at least four entries: delta, channel or mask, program or
                    // control code, and note number.
                    for (i = 0; i < ed.length; i++)
                        ed[i] = noteData[note][i];
                    deltaTime += ed[0];
                    if (note == 0) {
                                                  // first note
                        if (deltaTime < 48) {
                            emptyNoteTime = 48 - deltaTime;
                                                  // lead-in of 48 ticks
                            deltaTime = 48;
                        }
                    } else if (note == noteLength - 1) {
                        // last note
                        if (deltaTime >= emptyNoteTime)
                            deltaTime -= emptyNoteTime;
                                                  // take back the added lead-in time
                        else
                            deltaTime = 0;
                    }
                    int channel = ed[1];
                    int sndDetail = ed[2];
                    int instrument = ed[3];
                                                  // check for a channel mask event, and if so process it
                    int[] events;
                    // With bit 16 set, the low 16 bits are a channel mask. The value 0x30000
                    // instead spreads the note over currentVolume channels. For example, 3 gives
                    // mask 0x7, and 10 gives channels 0 to 8 and 10.
                    if ((channel & 0x00010000) != 0) {
                        if (channel == 0x00030000) {
                            // play on as many channels as the volume level
                              int mask = 1;
                            for (int c = 0; c < currentVolume; c++)
                                mask |= 1 << (c < 9 ? c : (c + 1));
                                                  // channel 9 is the percussion channel
                            channel = mask;
                        }
                        // -2 marks a channel the mask leaves out, and the loop below skips it.
                        events = new int[16];
                        int channelBit;
                        for (i = 0, channelBit = 1; i < 16; i++) {
                              if ((channel & channelBit) != 0)
                                events[i] = i;
                            else
                                events[i] = -2;
                            channelBit <<= 1;
                        }
                    } else
                        events = new int[]{channel};              // single channel
                    for (int evi = 0; evi < events.length; evi++) {
                        channel = events[evi];
                        if (channel != -2) {
                              // Codes 0x80 to 0x82 are control events; other values with the high
                              // bit set write nothing and keep the delta for the next event.
                              if ((sndDetail & 0x80) > 0) {

                                                  // control event 
                                if (sndDetail == 0x80) {
                                    // turn the note off
                                    writeNoteEvent(midiOut, deltaTime, false, channel, instrument, 0x7F);
                                    deltaTime = 0;
                                } else if (sndDetail == 0x81) {
                                    // turn the note on with zero velocity
                                    writeNoteEvent(midiOut, deltaTime, true, channel, instrument, 0x00);
                                    deltaTime = 0;
                                } else if (sndDetail == 0x82) {
                                                 // write the delta time length and the modulation controller event
                                    writeVarLength(midiOut, deltaTime);
                                    midiOut.write(0xB0 | channel);
                                                 // NB this is a controller change event in the delta stream, not note on
                                    midiOut.write(0x01);
                                    midiOut.write(instrument);
                                    deltaTime = 0;
                                }
                            } else {
                                if (!channelInUse[channel])
                                    channelInUse[channel] = true;
                                                  // channel in use
                                                  // set the program for the channel
                                  if (sndDetail != channelProgram[channel]) {
                                                  // write the delta time length and the change program event
                                    writeVarLength(midiOut, deltaTime);
                                    midiOut.write(0xC0 | channel);
                                    midiOut.write(sndDetail);
                                    channelProgram[channel] = sndDetail;
                                    deltaTime = 0;
                                }                                                 // default the volume level
                                int defVol = 0x7F;
                                  // Channel volume is sent at most once per channel, since defVol
                                  // never changes.
                                  if (defVol != channelVolume[channel]) {
                                                  // write the delta time length and the change controller event
                                    writeVarLength(midiOut, deltaTime);
                                    midiOut.write(0xB0 | channel);                // NB this is a controller change event in the delta stream, not note on
                                    midiOut.write(0x07);                          // 07=Channel Volume
                                    midiOut.write(defVol);
                                    deltaTime = 0;
                                    channelVolume[channel] = defVol;
                                }
                                  writeNoteEvent(midiOut, deltaTime, true, channel, instrument, 0x7F);  // set the note on
                                deltaTime = 0;
                            }
                        }
                    }
                }
                                                // switch off any notes that are still on
                if (channelNotes != null) {
                    for (int n = 0; n < channelNotes.length; n++) {
                          int channelBits = channelNotes[n];
                        if (channelBits != 0 /* Bit off = note is off */ )
                            for (int cmb = 0; cmb < 16; cmb++) {
                                // scan all the 16 channels to find "on" channels
                                if ((channelBits & (0x1 << cmb)) != 0 /* Bit on = note is on */ ) {
                                    // turn the note off
                                    writeNoteEvent(midiOut, deltaTime, false, cmb, n, 0x7F);
                                    deltaTime = 0;
                                }
                            }
                    }
                }
                // write the EOT as final track close
                midiOut.write(eot);
                midiOut.flush();
                midiData = ((MidiBuffer) midiOut);
            } finally {
                // Closing a ByteArrayOutputStream has no effect, so midiData stays readable and
                // writable afterwards.
                if (midiOut != null)
                    midiOut.close();
                                                // Tidyup the resources used to build the MIDI data source members...
            }
                                                // -------------- Write the data length to the byte array stream --------------
              int dataLength = midiData.size() - (trackLengthOffset + 4);
            for (int cb = 3; cb >= 0; cb--) {
                midiData.setByteAt(trackLengthOffset + cb, (byte) (dataLength & 0xFF));
                dataLength >>= 8;
            }
        }
        return midiData;
    }

    /**
     * Overridden method to process instances where the volume is altered to a
     * level that requires the MIDI data, and so the player, to be re-created.
     */
    protected final boolean applyVolume(byte value) {
        boolean requestRealize = super.applyVolume(value);
        // The MIDI data depends on currentVolume through the 0x30000 channel spread, so a change
        // of level forces a rebuild.
        if (volumeMode != 0 /* a volume mode has been set */) {
              int newMidiVolume = toMidiVolume(value);
            if (newMidiVolume != currentVolume) {
                requestRealize = true;
                currentVolume = newMidiVolume;
            }
        }
        if (requestRealize) {
            // If the midi data is using a volume setting, we must reset the data
            if (midiData != null) {
                try {
                    midiData.close();
                    midiData = null;
                } catch (IOException e) {
                }
            }
        }
        return requestRealize;
    }

    /**
     * Create a Player from the generated MIDI data.
     */
    protected final Player createPlayer() throws IOException {
        // This reuses the cached data unless applyVolume dropped it.
        buildMidi();
        ByteArrayInputStream bis = midiData.asInputStream();
        return new MediaPlayerWrapper(bis);
    }

    /**
     * Stop and close the player, setting the player reference to
     * be null. Any more calls to the start method will attempt to re-create
     * the player.
     */
    public final void close() {
        // The flag is set first so that a build still running stops at its next note.
        cancelled = true;                         // cancel the playlist building operation
        super.close();
    }

    /**
     * Utility function to set up the linear volume control
     */
    public final void useLinearVolume() {
        volumeMode = -2;
        // currentVolume is recomputed now so the next build uses the linear level without waiting
        // for a volume change.
        currentVolume = toMidiVolume(volume);
    }
}
