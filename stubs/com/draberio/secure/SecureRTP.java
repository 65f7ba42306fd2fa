/*
 * Stand-in for the native SRTP library, which can't be had here. It reports itself not
 * loaded, so SrtpManager makes no instance of it and media travels in the clear.
 */
package com.draberio.secure;

import java.nio.ByteBuffer;

public class SecureRTP implements SrtpListener {
	public static boolean isLoaded() {
		return false;
	}

	public int initialize() { return 0; }

	public int clientInitialize(byte[] key, byte[] salt, int ssrc, int ROC, int profile, boolean rtcp) { return 0; }

	public int protect(byte[] buffer, int length, ByteBuffer destBuffer, int streamNum, boolean rtcp) { return 0; }

	public int unProtect(byte[] buffer, int length, ByteBuffer destBuffer, int streamNum, boolean rtcp) { return 0; }

	public int reset() { return 0; }
}
