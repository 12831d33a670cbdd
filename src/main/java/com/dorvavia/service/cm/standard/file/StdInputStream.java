package com.dorvavia.service.cm.standard.file;

import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Default implementation of a InputStream for the CMS.
 */
public class StdInputStream extends InputStream {
	static final long serialVersionUID = -1L;

	protected static final String CLASS = StdInputStream.class.getName();

	protected static Logger logger = Logger.getLogger(CLASS);

	private static final int INITIAL_BLOCK_CAPACITY = 8192;

	DataInput in;
	
	boolean hasMoreBlocks = true;

	byte[] currentBlock; // current block of bytes

	int currentBlockIndex; // index into currentBlock (next byte to read)

	int currentBlockSize; // nr of valid bytes in current block.

	public StdInputStream(DataInput in) throws IOException {

		this.in = in;

		// The class version int comes before the first block and is checked once here.
		StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.INPUTSTREAM_CLASS_VERSION_ID, in.readInt());
	}

	public int read() throws IOException {

		int result = -1;

		if (updateBlock()) {
			// The mask yields 0..255, so a 0xFF byte is not mistaken for the -1 end marker.
			result = 0xff & currentBlock[currentBlockIndex++];
		}

		return result;
	}
	
	public int read(byte[] buffer) throws IOException {
		
		return read(buffer, 0, buffer.length);
	}
	
	public int read(byte[] buffer, int offset, int numBytes) throws IOException {
		
		int numBytesCopied = 0;
		
		while (numBytes > 0 && updateBlock()) {
					
			int numBytesToCopy = Math.min(numBytes, currentBlockSize - currentBlockIndex);
			
			System.arraycopy(currentBlock, currentBlockIndex, buffer, offset, numBytesToCopy);
			
			currentBlockIndex += numBytesToCopy;
			offset += numBytesToCopy;
			numBytes -= numBytesToCopy;
			
			numBytesCopied += numBytesToCopy;
		}
		
		// -1 is returned only at end of stream when bytes were asked for. A request for zero bytes
		// returns 0.
		if (numBytesCopied == 0 && numBytes > 0) {
			numBytesCopied = -1;
		}

		return numBytesCopied;
	}

	/**
	 * Make sure there are bytes left in current block.
	 * 
	 * @return true if there are bytes
	 */
	public boolean updateBlock() throws IOException {

		if (currentBlock == null || currentBlockIndex >= currentBlockSize) {

			if (hasMoreBlocks) {
				readNextBlock();
				
				// A zero-length final block carries no data, so it counts as end of stream.
				if (!hasMoreBlocks && currentBlockSize == 0) {
					// this was a zero byte block - discard it.
					
					currentBlock = null;
				}
			} else {
				currentBlock = null;
			}
		}

		return currentBlock != null;
	}

	/**
	 * Read the next block from the input. This function will block until more
	 * blocks are available or reached end of input.
	 */
	public void readNextBlock() throws IOException {

		currentBlockSize = in.readInt(); // nr of bytes in block

		if (currentBlockSize <= 0) {
			hasMoreBlocks = false;
			
			currentBlockSize = -currentBlockSize;
		}

		// Still negative only for Integer.MIN_VALUE, whose negation overflows to itself.
		if (currentBlockSize < 0) {
			throw new IOException("Invalid block size: " + currentBlockSize);
		}

		// The buffer is reused when it is large enough and replaced only to grow.
		if (currentBlock == null || currentBlock.length < currentBlockSize) {
			currentBlock = readGrowingBlock(currentBlockSize);
		} else {
			in.readFully(currentBlock, 0, currentBlockSize); // read all bytes in
																// block
		}

		currentBlockIndex = 0;
	}

	private byte[] readGrowingBlock(int size) throws IOException {

		// Starts at most at 8192 bytes and doubles as data arrives, so a large size header does
		// not allocate its full length before the bytes exist. For example, size 20000 grows 8192,
		// 16384, 20000.
		byte[] block = new byte[Math.min(size, INITIAL_BLOCK_CAPACITY)];
		int filled = 0;

		while (filled < size) {
			if (filled == block.length) {
				// Widened to long so doubling cannot overflow int before it is capped at size.
				block = Arrays.copyOf(block, (int) Math.min((long) block.length * 2, size));
			}
			int count = block.length - filled;
			in.readFully(block, filled, count);
			filled += count;
		}

		return block;
	}

	public boolean finishedReadingStream() {
		return !hasMoreBlocks;
	}
	
}
