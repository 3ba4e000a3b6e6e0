/*
 * Packs up to recordsPerBlock records into each storage block of the underlying RecordStoreCore,
 * and spreads a serialized block that outgrows its storage block over a chain of continuation
 * blocks. Only one block is held at a time. loadBlock flushes the current block, reads the new one
 * and rebuilds continuationBlocks from its chain; flush writes it back through writeBlock, which
 * reuses or extends that same chain. Record ids map to blocks as (id - 1) / recordsPerBlock + 1,
 * so with 10 per block ids 1 to 10 sit in block 1. When load settles on one record per block, the
 * record calls go straight to the superclass storage.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class ChainedRecordStore extends RecordStoreCore implements RecordEncoder {
	// Block header: magic bytes, a flag byte at flagOffset ('0' for the first
	// block of a record, 'n' for a continuation) and the next block id in four bytes
	static private final byte headerMagic[]={127,99,98,0,0,0,0,0};

	/**
	 * Only bytes 0 to 2 of headerMagic are compared. The next id is stored big-endian, and 0 there
	 * ends the chain.
	 */
	static private int headerSize = headerMagic.length;
	static private int flagOffset = 3;

    /**
     * -1 when no block is loaded; it is set only after loadBlock succeeds.
     */
    private int currentBlockIndex;
    private RecordBlock currentBlock;
    /**
     * Kept in bytes 8 to 11 of the store header; flush writes it and load reads it back.
     */
    private int recordCount;
    /**
     * Covers only the loaded block; the inherited dirty flag covers the header count.
     */
    private boolean blockDirty;
    /**
     * Ids of the loaded block's continuations in chain order, so writeBlock's contIndex indexes
     * the block that the block being written points to.
     */
    private Vector continuationBlocks;

    /**
     * 10 by default. load replaces it with header byte 6, or with 1 when super.load returns 0.
     */
    private int recordsPerBlock;

    /**
     * Reads every record once through enc before any sorting, and keeps the input order when cmp
     * is null.
     */
    public static Enumeration sortedElements(RecordEncoder enc, Enumeration elements, RecordComparator cmp) {
	Vector records = new Vector();
	while (elements.hasMoreElements()) {
	    RecordId recordId = (RecordId) elements.nextElement();
	    enc.getRecord(recordId);
	    records.addElement(recordId);
	}

	if (cmp != null) {
	    records = kWaySort(enc, records, cmp);
	}
	return records.elements();
    }

    /**
     * Sorts the given record ids by splitting them into k insertion-sorted
     * runs and merging those runs.
     */
    private static Vector kWaySort(RecordEncoder enc, 
			    Vector records, 
		    	    RecordComparator cmp) {
	// Fewer than two records need no sorting.
	final int recordCount = records.size();
	if (recordCount < 2)
	    return records;

	Enumeration elements = records.elements();

	/* Choose the number of runs k (at most 20) with the lowest
	 * estimated cost:
	 *
	 * Total cost ~ ( K + split - 2 ) * N / 2
	 *
	 *  where split = N / K
	 */
	{
	    long lowestTotalCost = Long.MAX_VALUE;
	    int bestK = 0;

	    final int cappedMaxK = Math.min( recordCount, 20 );
	    for (int approximatedK = 1; approximatedK < (cappedMaxK + 1); ++approximatedK) {
		final int split = recordCount / approximatedK;

		final long totalCost = (approximatedK + split - 2) * recordCount / 2;

		// Strict less-than keeps the smallest k among equal costs. For example, N = 4 gives costs
		// 6, 4, 4, 6 for k = 1 to 4, so k = 2.
		if (totalCost < lowestTotalCost)
		    bestK = approximatedK;
		lowestTotalCost = Math.min(lowestTotalCost, totalCost);
	    } // for

	    records = null;
	    // The body runs exactly once, with k = bestK.
	    for (int k = bestK; k <= bestK; ++k) {

		// The number of records read per window
		final int runLength = recordCount / k + 1;

		// The k fragments to read from. 
		final RecordId[][] values = new RecordId[k][runLength];
		{

		    // k runs of runLength slots hold at least N + 1 ids, so every record lands in some
		    // run, and later runs may stay partly or wholly null. For N = 4 and k = 2, runLength
		    // is 3: run 0 takes three records and run 1 takes one.
		    for (int i = 0; i < k; ++i) {
			int filled = 0;
			final RecordId fragment[] = values[i];

			for (; (filled < runLength) && (elements.hasMoreElements()); ++filled) {
			    RecordId recordId = (RecordId) elements.nextElement();
			    byte[] record = enc.getRecord(recordId);

			    // Insert the record into the sorted fragment.
			    {
	        		int n = filled - 1;

			        for (; n >= 0; --n) {
				    final RecordId compareId = fragment[n];
				    byte[] compareTo = enc.getRecord(compareId);

				    // Only a result of exactly 1 stops the shifting. Results 0 and -1 both move
				    // the entry up, so a new record lands before entries equal to it.
				    if (cmp.compare(record, compareTo) == 1) {
		        		break;
		    		    }
	        		    fragment[n + 1] = compareId;

	    			}
		        	fragment[n + 1] = recordId;

			    }
			} // for

		    } // for (k)
		}

		records = new Vector(recordCount);
		{
		    // This is O(k) of comparisons. O(N) times, which gives us 
		    // O( K * N ) for this algorithm.
		    final Object[] firstKeys = new Object[k];
		    final Object[] firstValues = new Object[k];

		    final int[] windowPositions = new int[k];
		    {
			for (int i = 0; i < k; ++i) {
			    windowPositions[i] = 0;
			    int slice = windowPositions[i];

			    final RecordId firstKey = values[i][slice];
			    byte[] firstValue = null;

			    // An empty run leaves a null head, which is never chosen while any other head is
			    // non-null.
			    if (null != firstKey) {
				firstValue = enc.getRecord(firstKey);

			    }

			    firstKeys[i] = firstKey;
			    firstValues[i] = firstValue;

			} // for
		    }

		    for (int i = 0; i < recordCount; ++i) {
			// first ends up as the index of the head that sorts first. On
			// equal heads the lower index is kept.
			int first = 0;
			Object firstHead = firstValues[0];

			for (int ii = 1; ii < firstValues.length; ++ii) {
			    final Object head = firstValues[ii];

			    if (null != head) {
				if (null == firstHead) {
				    first = ii;
				    firstHead = head;
				}

				else {
				    // Keep track of the record that comes first
				    // in the set of first values
				    final int cmpResult = cmp.compare((byte[]) firstHead, (byte[]) head);

				    // A result of 1 means firstHead sorts after head, so head takes over.
				    if (cmpResult == 1) {
					first = ii;
					firstHead = head;
				    }
				}
			    }
			}

			records.addElement(firstKeys[first]);

			// Advance the chosen fragment to its next record.

			final RecordId newKey;
			byte[] newValue = null;
			{
			    final int windowPos = windowPositions[first];

			    int nextPos = windowPos + 1;
			    // The fragment is spent after runLength slots, or at its first null slot.
			    if (nextPos < runLength) {
				windowPositions[first] = nextPos;

				newKey = values[first][nextPos];
				if (null != newKey)
				    newValue = enc.getRecord(newKey);

			    } else 
				newKey = null;
			}

			firstKeys[first] = newKey;
			firstValues[first] = newValue;

		    } // for
		}
	    } // for
	}			
	return records;
    }
               
    /**
     * Writes data into the existing storage block recordId, whose size comes from getBlockSize. A
     * first block (contIndex 0) that fits is stored raw with no header; any other block carries
     * the 8-byte header. If data does not fit, size - 8 bytes stay here and the rest goes to
     * continuation contIndex, either reused from continuationBlocks or added as one new block, and
     * its id is put into bytes 4 to 7.
     */
    private void writeBlock(int recordId, byte[] data, int contIndex) throws RecordStoreException {
	int size = super.getBlockSize(recordId);
	int totalLen = data.length;
	// The header only counts for continuations, since a fitting first block is written without
	// one.
	if(contIndex != 0) totalLen+=headerSize;
	boolean fits=false;
	if( totalLen  <= size ) {	//whole writed at one sweep
		byte[] buf = new byte[size];
		int offset = 0;
		if(contIndex != 0) {
			for(int i=0;i<flagOffset;i++) buf[i]=ChainedRecordStore.headerMagic[i];
			buf[flagOffset] =  (contIndex==0)?((byte)'0'):((byte)'n');
			offset = headerSize;
		}
		System.arraycopy(data, 0, buf,offset, data.length);
		data = buf;
		fits=true;
	} else try {
		// Keep the head here and chain the rest into continuation blocks
		int dataLen = size - headerSize;
		// Example: 250 bytes for a 100-byte block keep 92 here and move 158 onward.
		byte[] contData = new byte[data.length-dataLen];
		System.arraycopy(data, dataLen, contData, 0, contData.length);
		int continuation;
		if(continuationBlocks.size() > contIndex) {
			continuation = ((Integer)continuationBlocks.elementAt(contIndex)).intValue();
			writeBlock(continuation, contData, contIndex+1);
		} else {
			int blockSize = contData.length + headerSize;
			int minSize = getHeaderSize();

			// A new continuation takes the whole remainder in one block, padded to at least
			// getHeaderSize() bytes.
			if(blockSize < minSize) blockSize = minSize;
			byte[] block = new byte[blockSize];
			for(int i=0;i<flagOffset;i++) block[i]=ChainedRecordStore.headerMagic[i];
			block[flagOffset] = 'n';
			System.arraycopy(contData, 0, block, headerSize, contData.length);
			continuation = super.addBlock(block, blockSize);
			continuationBlocks.addElement(new Integer(continuation));
		}
		byte[] buf = new byte[size];
		byte[] idBytes = new byte[4];
		// Big-endian, so id 258 gives bytes 0, 0, 1, 2.
		for(int i=3;i>=0;i--) {
			idBytes[i] = (byte)(continuation & 0xFF);
			continuation = continuation >>> 8;
		}
		int  idx =0;
		byte[] headerToWrite = ChainedRecordStore.headerMagic;
		for(int i=0;i<headerToWrite.length;i++) {
			if(i < flagOffset) {	//at the start before flag it`s same
				buf[idx++] = headerToWrite[i];
			} else if(i == flagOffset) {
				//flag byte
				buf[idx++] =  (contIndex==0)?((byte)'0'):((byte)'n');
			} else {
				//int value of next record id
				buf[idx++] = idBytes[i-4];	
			}
		}
		System.arraycopy(data, 0, buf, headerToWrite.length, dataLen);
		data = buf;
		} catch (RecordStoreException e) {
			throw e;
		}
        super.writeBlockAt(recordId, data, data.length);
	// Blocks from contIndex on are no longer reached from this chain, so they are removed from
	// storage and from the list.
	if(fits) {
		// The data fits: drop the continuation blocks no longer needed
		for(int i=contIndex;i<continuationBlocks.size();) {
			super.removeBlock(((Integer)continuationBlocks.elementAt(i)).intValue());
			continuationBlocks.removeElementAt(i);
		}
	}
    }

/**
 * Data not starting with the magic bytes is returned as is, which is how a raw first block reads
 * back. Otherwise the header is stripped, and while the next id is non-zero each continuation is
 * read recursively and appended to continuationBlocks in chain order. Its payload, padding
 * included, is concatenated after this one.
 */
private byte[] unwrapBlock(byte[] data) throws InvalidRecordException {
	boolean hasHeader = true;
	int nextId = 0;
	for(int i = 0; i < headerSize; i++) {
		if(i < flagOffset) {
			if(data[i] != headerMagic[i]) {
				hasHeader =false;
				break;
			}
		} else if(i != flagOffset) { //next continuation block id
			// Bytes 4 to 7 fold into nextId big-endian; the flag byte is skipped.
			nextId = (nextId << 8) + (data[i]  & 0xFF);
		}
	}
	if(hasHeader) {
		int restSize = data.length - headerSize;
		if(nextId != 0) {
			continuationBlocks.addElement(new Integer(nextId));
			byte[] nextData = unwrapBlock(super.readBlock(nextId));
			byte[] buf = new byte[restSize + nextData.length];
			System.arraycopy(data, headerSize, buf, 0, restSize);
			System.arraycopy(nextData, 0, buf, restSize, nextData.length);
			data=buf;
		}
		else {
			byte[] rest = new byte[restSize];
			System.arraycopy(data, headerSize, rest, 0, rest.length);
			data = rest;
		}
	}
	return data;
}

    /**
     * Returns at once if blockIndex is already loaded. The old block must be flushed first,
     * because flush writes through currentBlockIndex and continuationBlocks.
     */
    private void loadBlock(int blockIndex) throws RecordStoreException, InvalidRecordException {
	if (blockIndex == currentBlockIndex) return;
	flush();
	// continuationBlocks only describes the chain of the block being loaded, so the written block
	// no longer counts as loaded.
	currentBlockIndex = -1;
	continuationBlocks.setSize(0);
        int recordId = baseOffset + blockIndex;
        // An index equal to the storage's next id has no block yet, so an empty one is started;
        // flush adds it later.
        if (recordId == super.getNextRecordId()) {
	    currentBlock = new RecordBlock(recordsPerBlock);
	}
	else 
		try {
		byte[] data = super.readBlock(recordId);

		if((data!=null) && (data.length >= headerSize)) {
			boolean isContinuation = true;
			for(int i = 0; i< flagOffset; i++) {
			    if(data[i] != headerMagic[i]) {
				isContinuation =false;
				break;
			    }
			}
			// Magic bytes with a flag other than '0' mark a continuation, not a record block.
			// addRecord and getNextRecordId catch the InvalidRecordException to step past it.
			isContinuation = (data[flagOffset] != (byte)'0') && isContinuation;
			if(isContinuation)
				throw new InvalidRecordException("Continuation block");
		}
		data = unwrapBlock(data);

		currentBlock = new RecordBlock(data);
	    } catch (InvalidRecordException e) {
		throw e;
	    } catch (RecordStoreException e) {
		// Other storage failures are replaced by one naming the block index; currentBlockIndex
		// stays -1 after any failure.
		throw new RecordStoreException("Failed to load block " + blockIndex);
	    }
	currentBlockIndex = blockIndex;
    }

        public ChainedRecordStore(RecordStoreAccess storage, String name) {
	super(storage, name);
	continuationBlocks = new Vector();
	recordsPerBlock = 10;
}

    /**
     * The record goes into the block that getNextRecordId's value maps to. Checked exceptions
     * escape unchecked through sneakyThrow.
     */
    public final RecordId addRecord(byte[] data) {
	try {
	final int dataSize = data.length;

	if (recordsPerBlock == 1) {
	    return super.addRecord(data);

    }

	int lastRecordId = getNextRecordId();
	RecordId recordId;
	while (true) {
	    try {
		recordId = new RecordId(lastRecordId);
		loadBlock(((recordId.getValue() - 1) / recordsPerBlock) + 1);
		break;
	    } catch (InvalidRecordException e) {
		// The block at this index is a continuation, so the id jumps to the first id of the next
		// block. With 10 per block, 15 becomes 21 and block 3 is tried.
		++lastRecordId;
		while ((lastRecordId % recordsPerBlock) != 1) {
		    ++lastRecordId;
		}
	    }
	}


        // The slot that RecordBlock returns must give back the chosen id. For example, block 3,
        // slot 0 gives 0 + 1 + 20 = 21.
        int expectedRecordId = currentBlock.addRecord(data, dataSize) + 1 + (currentBlockIndex - 1) * recordsPerBlock;
        if (lastRecordId != expectedRecordId) {
	    throw new Exception("Expected nextRecordID: " + lastRecordId + " <> addedRecordID:" + expectedRecordId);
	}
        lastRecordId++;
	    recordCount++;
        nextRecordId = lastRecordId;
        blockDirty = true;
        dirty = true;
        // In access mode 1 each addition is written through at once.
        if (accessMode == 1) {
	    flush();
	}
        cacheRecord(recordId, data);
        return recordId;
	} catch (Throwable t) {
	    throw sneakyThrow(t);
	}
    }

        /**
         * An IdentityComparator yields store order directly. Otherwise every record is read, the
         * stored count is replaced by the number found when the two differ, and the ids are sorted
         * when cmp is non-null.
         */
        public final Enumeration enumerate(RecordComparator cmp) {
	if (cmp instanceof IdentityComparator) {
	    return new StoreEnumeration(this);
	}

	else {
	    Enumeration elements = new StoreEnumeration(this);
	    int num = 0;
	    Vector records = new Vector();
	    if (recordsPerBlock == 1)
		super.getNumRecords();
	    
	    while (elements.hasMoreElements()) {
		RecordId id = (RecordId) elements.nextElement();
		getRecord(id);
		records.addElement(id);
		num++;
	    }
	    if (num != (((recordsPerBlock == 1) ? (super.getNumRecords()) : (recordCount)))) {
		System.out.println("Fixing m_numRecords " + recordCount + " to " + (num));
		recordCount = num;
		dirty = true;
	    }

	    if (cmp != null) {
		records = kWaySort(this, records, cmp);
	    }
	    return records.elements();
	}
    }

        /**
         * Clearing blockDirty drops the loaded block without flush writing it.
         */
        protected final void invalidate() {
	currentBlockIndex = -1;
	currentBlock = null;
	blockDirty = false;
	dirty = false;
	recordCount = 0;
	super.invalidate();
}

        /**
         * Looks in the cache first. With one record per block the record is the block at
         * baseOffset + id; otherwise it is slot (id - 1) % recordsPerBlock of its block, so id 23
         * with 10 per block is block 3, slot 2.
         */
        public final byte[] getRecord(RecordId recordId) {
	try {
	byte[] data = (byte[])cache.get(recordId);
	if (data == null) {
		if(this.recordsPerBlock == 1) {
			data = readBlock( baseOffset + 
				(((recordId.getValue()-1)/recordsPerBlock)+1) );
		    } else {
        		loadBlock((recordId.getValue() - 1) / recordsPerBlock + 1);
			int index = (recordId.getValue() - 1) % recordsPerBlock;
			data = currentBlock.getRecord(index);
		    }
	    cacheRecord(recordId, data);
	}
	return data;
	} catch (Throwable t) {
	    throw sneakyThrow(t);
	}
    }

        /**
         * Storage position of the block holding recordId: baseOffset plus the same block index
         * loadBlock uses.
         */
        protected final int toBlockIndex(final RecordId recordId) {
	return baseOffset + ( (recordId.getValue()-1) / recordsPerBlock + 1 );
    }

        protected int initialize() {
	int value = super.initialize();
	// recordsPerBlock is kept as one byte so that load can restore it.
	block[6] = (byte)recordsPerBlock;
	dirty = true;
	return value;
    }

        protected int getHeaderSize() {
	return 100;
    }

        /**
         * A result of 0 switches to one record per block. Otherwise byte 6 supplies
         * recordsPerBlock, or is filled with the current value when it is 0, and bytes 8 to 11
         * give recordCount.
         */
        protected int load() {
	int result = super.load();
	if (result == 0) {
	    recordsPerBlock = 1;
 	}

	else {
	    if (block[6] == 0) {
		block[6] = (byte)recordsPerBlock;

	    }	
	    else {
		recordsPerBlock = block[6];
	    }
	    recordCount = (int)LicenceManager.readLong(block, 8, 4);
	}
	return result;
    }

        /**
         * A block at the storage's next id is new and is added, padded to getHeaderSize(); an
         * existing one is rewritten through writeBlock, which may chain it. When dirty, the header
         * count is updated before super.flush runs.
         */
        public final void flush() throws RecordStoreException {
	if (currentBlock != null && blockDirty) {
    		byte[] data = currentBlock.serialize();
    		final int dataLen = data.length;

    		// Blocks are padded to at least this size
    		int minSize = getHeaderSize();
    		int recordId = currentBlockIndex + baseOffset;
    		if (recordId == super.getNextRecordId()) {
    		    if (minSize > dataLen) {
    			byte[] block = new byte[minSize];
    			System.arraycopy(data, 0, block, 0, dataLen);
    			data = block;
    		    }
    		    super.addBlock(data, data.length);
    		}
		else if (0 != minSize) {
            writeBlock(recordId, data, 0);

            } else {
    		    super.writeBlockAt(recordId, data, data.length);
    
        	}

		blockDirty = false;
	}
	if (dirty) {
	    LicenceManager.writeLong(recordCount, block, 8, 4);
	}
	super.flush();
    }

    /**
     * A nextRecordId of -1 means unknown. The search walks back from the last storage block,
     * skipping continuations, and derives the value from the first record block found: block 3
     * holding 4 records with 10 per block gives 20 + 4 + 1 = 25. If none is found the value is 1.
     */
    public final int getNextRecordId() {
	try {
	int result;
	if (recordsPerBlock == 1) {
	    result = super.getNextRecordId();
	}
	else {
	    if (nextRecordId == -1) {
		// Find the last readable block to derive the value from
		int blockIndex = super.getNextRecordId() - 1 - baseOffset;
		
		while (blockIndex > 0) {
		    try {
			loadBlock(blockIndex);
			nextRecordId = (blockIndex - 1) * recordsPerBlock + (currentBlock.size()) + 1;
			break;
		}
		    catch (InvalidRecordException e) {
			blockIndex = blockIndex - 1;
		}
	    }
		if( blockIndex == 0 ) nextRecordId = 1;
	    }
	    result = nextRecordId;
	}
	return result;
	} catch (Throwable t) {
	    throw sneakyThrow(t);
	}
    }

        public final int getNumRecords() {
	return (recordsPerBlock == 1) ? (super.getNumRecords()) : (recordCount);
    }

    // Rethrows checked exceptions from methods that do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast to T is erased at run time, so the original throwable propagates unchanged; the
	// return type only lets callers write throw sneakyThrow(t).
	throw (T) thrown;
    }
}
