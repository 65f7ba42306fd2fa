package com.torvitix;

/**
 * <p>Ring buffer.</p>
 */
public class RingBuffer {
	private byte[] buffer;
	private int capacity;
	private long readPos;
	private long writePos;
	private boolean open;
	private boolean blockingRead;
	private boolean blockingWrite;
	private UnderflowListener listener;

	/**
	 * Constructor.
	 *
	 * @param capacity
	 *            the capacity.
	 */
	public RingBuffer(int capacity, boolean blockingRead, boolean blockingWrite, UnderflowListener listener) {
		this.blockingRead = blockingRead;
		this.blockingWrite = blockingWrite;
		this.capacity = capacity;
		this.buffer = new byte[this.capacity];
		this.readPos = 0;
		this.writePos = 0;
		this.listener = listener;
		this.open = true;
	}

	private final int readIndex() {
		return (int) (readPos % capacity);
	}

	private final int writeIndex() {
		return (int) (writePos % capacity);
	}

	private final void logState() {
		DebugUtil.log(TextResources.insert("", -76) + readPos + TextResources.insert("", 107) + readIndex());
		DebugUtil.log(ResourceLookup.valueOf(210, "") + writePos + TextResources.insert("", 212) + writeIndex());
		DebugUtil.log(TextResources.insert("", -41) + available());
		DebugUtil.log(ResourceLookup.valueOf(284, "") + freeSpace());
	}
	
	private final boolean isOpen() {
		return this.open;
	}

	/**
	 * Read data.
	 *
	 * @param buf
	 *            the buffer.
	 * @return the number of bytes read.
	 */
	public int read(byte[] buf) {
		return this.read(buf, 0, buf.length);
	}

	/**
	 * Read data.
	 *
	 * @param dst
	 *            destination buffer.
	 * @param offset
	 *            the read offset.
	 * @param len
	 *            the requested length.
	 * @return the number of bytes read.
	 */
	public int read(byte[] dst, int offset, int len) {
		if (DebugUtil.propertyFlagT) DebugUtil.log(ResourceLookup.valueOf(64, ""));
		if (DebugUtil.propertyFlagT) logState();

		if (!isOpen()) {
			if (available() <= 0) {
				if (DebugUtil.propertyFlagT) DebugUtil.log(TextResources.insert("", 100));
				return -1;
			} else {
				len = Math.min(len, available());
				if (DebugUtil.propertyFlagT) DebugUtil.log(ResourceLookup.valueOf(2915, "") + len);
			}
		}

		synchronized (this) {
	        if (listener != null && available() < len) {
		        if (DebugUtil.propertyFlagT) DebugUtil.log(TextResources.insert("", 248));
	        	listener.onUnderflow();
	        }

			if (!blockingRead) len = Math.min(available(), len);
			int read = len;
			while (read > 0) {
				while (this.available() == 0 && isOpen()) try {
					wait();
				} catch (InterruptedException e) {
					if (DebugUtil.propertyFlagK) DebugUtil.logException(e);
				}
				if (this.available() == 0) {
					len -= read;
					break;
				}

				int avail = Math.min(available(), read);
				while (avail > 0) {
					int req = Math.min(avail, this.capacity - this.readIndex());
					System.arraycopy(this.buffer, this.readIndex(), dst, offset, req);
					this.readPos += req;
					offset += req;
					avail -= req;
					read -= req;
				}
				notifyAll();
			}
			if (DebugUtil.propertyFlagT) DebugUtil.log(ResourceLookup.valueOf(6, ""));
			if (DebugUtil.propertyFlagT) logState();
			if (DebugUtil.propertyFlagT) DebugUtil.log(ResourceLookup.valueOf(1881, "") + len + ResourceLookup.valueOf(182, ""));
			return len;
		}
	}
	
	public synchronized void close() {
		this.open = false;
		notifyAll();
	}

	/**
	 * Write buffer.
	 *
	 * @param buf
	 *            the buffer to write.
	 * @return the number of bytes written.
	 */
	public int write(byte[] buf) {
		return this.write(buf, 0, buf.length);
	}

	/**
	 * Write buffer.
	 *
	 * @param src
	 *            the buffer to write.
	 * @param offset
	 *            the offset into buffer.
	 * @param len
	 *            the requested length.
	 * @return the number of bytes written.
	 */
	public int write(byte[] src, int offset, int len) {
		if (DebugUtil.propertyFlagT) DebugUtil.log(ResourceLookup.valueOf(274, "") + len);
		if (DebugUtil.propertyFlagT) logState();
		synchronized (this) {
			if (DebugUtil.propertyFlagT) DebugUtil.log(ResourceLookup.valueOf(200, ""));

			if (!blockingWrite) len = Math.min(freeSpace(), len);
			int written = len;
			while (written > 0) {
				while (freeSpace() == 0 && isOpen()) try {
					wait();
				} catch (InterruptedException e) {
					if (DebugUtil.propertyFlagK) DebugUtil.logException(e);
				}
				if (freeSpace() == 0) {
					len -= written;
					break;
				}

				int free = Math.min(freeSpace(), written);
				while (free > 0) {
					int req = Math.min(free, this.capacity - this.writeIndex());
					System.arraycopy(src, offset, this.buffer, this.writeIndex(), req);
					this.writePos += req;
					offset += req;
					free -= req;
					written -= req;
				}
				notifyAll();
			}

			if (DebugUtil.propertyFlagT) DebugUtil.log(ResourceLookup.valueOf(1357, ""));
			if (DebugUtil.propertyFlagT) logState();
			if (DebugUtil.propertyFlagT) DebugUtil.log(ResourceLookup.valueOf(194, "") + len + ResourceLookup.valueOf(190, ""));
			return len;
		}
	}

	/**
	 * Get the number of bytes available for reading.
	 *
	 * @return the bytes available.
	 */
	public int available() {
		return (int) (this.writePos - this.readPos);
	}

	/**
	 * Get the free space available for writing.
	 *
	 * @return the free space.
	 */
	public int freeSpace() {
		return this.capacity - this.available();
	}

	public interface UnderflowListener {
		void onUnderflow();
	}
}
