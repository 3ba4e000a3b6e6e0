/*
 * Adds an optional one-byte record definition index after the chained store's base data:
 * initialize writes it, load detects it, and both then hand the index to the record format through
 * syncRecordIndex. A version change reported as 5 rewrites the backlight setting.
 */
package unnamed;

public final class RecordSetting extends ChainedRecordStore {
  // protect from an invalid record Definition
  private byte recordIndex;

  public RecordSetting(final RecordStoreAccess dataStore, final String label, final byte recordDefinitionIndex) {
    super(dataStore, label);
    recordIndex = recordDefinitionIndex;
  }

  private void syncRecordIndex() {
    try {
      final RecordSetSelector format =
          (RecordSetSelector) getFormat();

      try {
        // Only index 0 is supported, so any other value is forced to 0 before selecting; -1 (no
        // header byte) selects the default layout.
        if (recordIndex != 0 && recordIndex != -1) {
          System.out.println("WARNING Fixing recordDefinitionIndex " + recordIndex);
          recordIndex = 0;
        }

        format.select(recordIndex);

      } catch (final Exception ex) {
        // Failures are rewrapped as RecordStoreException with only the message, and the outer
        // catch rethrows whatever arrives unchecked.
        throw new RecordStoreException(ex.getMessage());
      }
    } catch (final Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  @Override
  protected final void onVersionChanged(final byte version) {
    if (version == 5) {
      final ParamMap params = getInfo();
      final String label = TimerSettings.getKey(4);
      final String value = params.get(label);
      // A stored 1 becomes 0; any other value, even a missing or unparsable one, becomes 50.
      int level = 50;

      try {
        if (Integer.parseInt(value) == 1) {
          level = 0;
        }
      } catch (final Exception ex) {
      }

      params.put(label, "" + level);
    }
  }

  @Override
  protected final int getHeaderSize() {
    return 0x20;
  }

  @Override
  protected final int initialize() {
    int offset = super.initialize();

    // protect from an invalid record Definition
    if (recordIndex != -1) {
      if (recordIndex != 0) {
        System.out.println(this + " ERROR, recordDefinitionIndex:" +
            recordIndex + " not supported at this time");

        recordIndex = 0;
      }

      // The high bit marks a header, so index 0 is written as 0x80.
      final byte[] buffer = new byte[]{(byte) (recordIndex | (byte) 0x80)};
      offset = addBlock(buffer, buffer.length);
    }

    syncRecordIndex();
    return offset;
  }

  @Override
  protected final int load() {
    int offset = super.load();

    try {
      // protect from an invalid record Definition
      {
        final byte[] block = readBlock(offset + 1);
        byte value;

        // E.g. 0x80 gives index 0 and advances the offset by one; 0x05 lacks the high bit, gives
        // -1 and leaves the offset alone. A read failure keeps the earlier index.
        if (block != null && (block.length > 0) && (((value = block[0]) & 0x80) != 0)) {
          value = (byte) (value & 0x7F);

        } else {
          value = -1;
        }

        recordIndex = value;

        if (recordIndex != -1) {
          offset++;
        }
      }
    } catch (final RecordStoreException ex) {
    }

    syncRecordIndex();
    return offset;
  }

  @Override
  protected final int getDefaultBlockSize() {
    return super.getDefaultBlockSize() + 100 + 144;
  }

  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable in) throws T {
    throw (T) in;
  }
}
