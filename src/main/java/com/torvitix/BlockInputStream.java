package com.torvitix;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for reading one or more whole blocks of data, in order to be
 * able to decode them. An optional limit on the number of frames can be
 * specified.
 */
public class BlockInputStream extends InputStream {
    /**
     * The input stream to be read from.
     */
    private InputStream input;

    /**
     * The source audio format.
     */
    protected AudioFormat source;

    /**
     * The frame size of the source, in bytes.
     */
    protected int blockSize;

    /**
     * The number of frames to return, or -1.
     */
    protected long limit;

    /**
     * The current stream position, counted in frames. This does not take into
     * account any bytes returned in {@link leftover}.
     */
    protected long position;

    /**
     * The position of the last call to {@link mark(int)}, or zero.
     */
    private long markPosition;

    /**
     * The contents of any partial block left over from a previous read call,
     * retrieved from the underlying stream.
     */
    private byte[] leftover = null;

    /**
     * The number of bytes in {@link leftover} array.
     */
    private int leftoverCount = 0;

    /**
     * The contents of any partial block left over from a previous read call
     * made at the time of a call to {@link mark(int)}, or null.
     */
    private byte[] markLeftover = null;

    /**
     * The number of bytes in {@link markLeftover} array.
     */
    private int markLeftoverCount = 0;

    /**
     * Construct a new instance of a block input stream.
     *
     * @param inputStream the input stream to be read from.
     * @param sourceFormat the source format.
     * @param maxFrames the maximum number of frames, or -1.
     */
    public BlockInputStream(InputStream inputStream, AudioFormat sourceFormat, long maxFrames) {
        source = sourceFormat;
        limit = maxFrames;
        blockSize = source.getFrameSize();
        if (blockSize == -1 || blockSize <= 0) {
            // Reading a single byte is inefficient, but it'll work.
            blockSize = 1;
        }

        input = inputStream;
        position = 0;
        markPosition = 0;
    }

    @Override
    public int available() throws IOException {
        int available = input.available();
        if (limit != -1L && available / blockSize > limit - position) {
            return (int) (limit - position) * blockSize;
        } else {
            return available;
        }
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    public AudioFormat getSource () {
        return source;
    }

    public int getFrameSize() {
        return source.getFrameSize();
    }

    @Override
    public void mark(int bytesToMark) {
        input.mark(bytesToMark);
        if (markSupported()) {
            markPosition = position;
            markLeftoverCount = leftoverCount;
            if (markLeftoverCount > 0) {
                if (markLeftover == null) {
                    markLeftover = new byte[blockSize];
                }
                System.arraycopy(leftover, 0, markLeftover, 0, markLeftoverCount);
            }
        }
    }

    @Override
    public boolean markSupported() {
        return input.markSupported();
    }

    public long getLimit () {
        return limit;
    }

    @Override
    public int read() throws IOException {
        if (blockSize != 1) {
            throw new IOException(R.insert("", 96));
        }

        byte[] data = new byte[1];
        return read(data) <= 0 ? -1 : data[0] & 0xff;
    }

    @Override
    public int read(byte[] data) throws IOException {
        return read(data, 0, data.length);
    }

    @Override
    public int read(byte[] data, int offset, int maxLength) throws IOException {
        if (maxLength % blockSize != 0) {
            // The buffer must be a whole number of blocks.
            maxLength -= maxLength % blockSize;
            if (maxLength == 0) {
                return 0;
            }
        }

        if (limit != -1L) {
            if (position >= limit) {
                return -1;
            }
            if (maxLength / blockSize > (limit - position)) {
                maxLength = (int) (limit - position) * blockSize;
            }
        }

        int total = 0;
        int readOffset = offset;
        if (leftoverCount > 0 && maxLength >= leftoverCount) {
            // Use bytes left over from a previous read.
            System.arraycopy(leftover, 0, data, offset, leftoverCount);
            readOffset += leftoverCount;
            maxLength -= leftoverCount;

            total += leftoverCount;
            leftoverCount = 0;
        }

        int read = input.read(data, readOffset, maxLength);
        if (read == -1) {
            return -1;
        }
        if (read > 0) {
            total += read;
        }

        if (total > 0) {
            // Limit the output to an integer number of blocks.
            leftoverCount = total % blockSize;
            if (leftoverCount > 0) {
                if (leftover == null) {
                    leftover = new byte[blockSize];
                }
                System.arraycopy(data, offset + total - leftoverCount, leftover, 0, leftoverCount);
                total -= leftoverCount;
            }

            position += total / blockSize;
        }

        return total;
    }

    @Override
    public void reset() throws IOException {
        input.reset();
        position = markPosition;
        leftoverCount = markLeftoverCount;
        if (leftoverCount > 0) {
            if (leftover == null) {
                leftover = new byte[blockSize - 1];
            }
            System.arraycopy(markLeftover, 0, leftover, 0, leftoverCount);
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // We must skip an integer number of whole blocks, to move the position
        // exactly by n.
        if ((n % blockSize) != 0) {
            n -= n % blockSize;
        }
        if (limit != -1L && n / blockSize > limit - position) {
            n = (limit - position) * blockSize;
        }

        long skipped = input.skip(n);
        if (skipped % blockSize != 0) {
            // The underlying stream did not stop on a block boundary.
            throw new IOException(R.insert("", 40));
        } else if (skipped >= 0) {
            position += skipped / blockSize;
        }

        return skipped;
    }
}
