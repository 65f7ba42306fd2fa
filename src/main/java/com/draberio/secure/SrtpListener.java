/*
 * Declares the SRTP operations an implementation supplies: setup, per-stream protect and unprotect
 * of a byte array into a ByteBuffer, and reset, each returning an int.
 */
package com.draberio.secure;

import java.nio.ByteBuffer;

public interface SrtpListener {
	public int initialize();
	public int clientInitialize(byte[] key, byte[] salt, int ssrc, int ROC, int profile, boolean rtcp);
	public int protect(byte[] buffer, int length, ByteBuffer destBuffer, int streamNum, boolean rtcp);
	public int unProtect(byte[] buffer, int length, ByteBuffer destBuffer, int streamNum, boolean rtcp);
	public int reset();
}
