/*
 * Takes the first len bytes of data; a len beyond data.length throws IndexOutOfBoundsException,
 * and a negative one throws NegativeArraySizeException.
 */
package com.torvitix;

/**
 * A block of audio bytes with the time it was taken; the bytes are copied, as buffers are reused.
 */
public class AudioPacket {
	public final byte[] payload;
	public final long timestamp;

	public AudioPacket(byte[] data, int len, long timestamp) {
		this.payload = new byte[len];
		System.arraycopy(data, 0, this.payload, 0, len);
		this.timestamp = timestamp;
	}
}
