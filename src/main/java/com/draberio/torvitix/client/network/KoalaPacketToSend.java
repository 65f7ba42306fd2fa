/*
 * Mutable holder pairing a queued object with its media flag; both fields are public and can be
 * changed after construction.
 */
package com.draberio.torvitix.client.network;

/** An object queued for the server connection; isMedia marks media frames. */
public class KoalaPacketToSend {
	public Object packet;
	public boolean isMedia;

	public KoalaPacketToSend(Object packet, boolean isMedia) {
		this.packet = packet;
		this.isMedia = isMedia;
	}
}
