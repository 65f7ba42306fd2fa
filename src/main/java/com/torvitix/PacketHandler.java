/*
 * Defines a callback that receives an AudioEvent through onPacket.
 */
package com.torvitix;

public interface PacketHandler {
	void onPacket(AudioEvent event);
}
