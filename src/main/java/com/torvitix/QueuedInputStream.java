/*
 * Serves reads from an internal RingBuffer instead of the empty stream given to the superclass:
 * every read path ends in RingBuffer.read, available and close go to the buffer, and subclasses
 * reach it through getQueue. The stream passes itself to the buffer as its underflow listener.
 * Mark and reset are not supported.
 */
package com.torvitix;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Streams queued audio byte[] data.
 *
 */
public abstract class QueuedInputStream extends BlockInputStream implements RingBuffer.UnderflowListener {

private static final byte[] EMPTY_BYTES = new byte[0];

/**
 * Internal <code>byte[]</code> queue.
 */
private RingBuffer queue;

/**
 * <code>byte[]</code> for reading a single byte.
 */
private byte[]         singleByte;
private int            chunkSize;

public QueuedInputStream(AudioFormat fmt, long maxLength) {
	this(fmt, maxLength, 327670, 4096);
}

public QueuedInputStream(AudioFormat format, long maxLength, int queueSize, int chunkSize) {
    super( new ByteArrayInputStream( EMPTY_BYTES ), format, maxLength);
    if( DebugUtil.debugEnabled ) {
		DebugUtil.log(StringTable.valueOf(235,""));
    }
    // Initialize queue.
    this.queue = new RingBuffer(queueSize, false, true, this);

    this.chunkSize = chunkSize;
    if( DebugUtil.debugEnabled ) {
    	DebugUtil.log(R.insert("",38));
    }
}

@Override
public int available() throws IOException {
    return this.queue.available();
}

@Override
public void close() throws IOException {
    this.queue.close();
}

@Override
public void mark(int readlimit) {
    // Do nothing since mark not supported.
}

@Override
public boolean markSupported() {
    return false;
}

@Override
public int read() throws IOException {
    // The one-byte buffer is made on the first single-byte read and reused afterwards.
    if (this.singleByte == null) {
        this.singleByte = new byte[1];
    }
    // Read a single byte.
    int value = read(this.singleByte);
    // Masking keeps byte values in 0..255, so a data byte 0xFF comes back as 255 and is never
    // mistaken for the -1 end marker.
    if (value != -1) {
        // Cast byte to 32-bit int.
        value = 0xff & singleByte[0];
    }
    return value;
}

@Override
public int read(byte[] buffer) throws IOException {
    if( DebugUtil.debugEnabled ) {
    	DebugUtil.log(StringTable.valueOf(172,""));
    }
    int ret = read(buffer, 0, buffer.length);
    if( DebugUtil.debugEnabled ) {
    	DebugUtil.log(R.insert("",126));
    }
    return ret;
}

@Override
public int read(byte[] buffer, int offset, int length) throws IOException {
    if( DebugUtil.debugEnabled ) {
    	DebugUtil.log(R.insert("",40));
    }
    int ret = this.queue.read(buffer, offset, length);
    if( DebugUtil.debugEnabled ) {
    	DebugUtil.log(StringTable.valueOf(21,""));
    }
    return ret;
}

@Override
public void reset() throws IOException {
    // Always throws, in line with markSupported returning false.
    throw new IOException(R.insert("",38));
}

@Override
public long skip(long n) throws IOException {
   // Skips by single-byte reads; if the stream ends after 3 of 10 requested bytes, n becomes 3 and
   // 3 is returned. A non-positive n skips nothing and is returned as is.
   for (long skipped = 0; skipped < n; skipped++) {
      if (read() == -1) {
         n = skipped;
         break;
      }
   }
   return n;
}

protected RingBuffer getQueue() {
    return this.queue;
}
}
