/*
 * Drives ReorderBuffer by hand: packets are added with a sequence number and a key, 5 or 6,
 * released in sequence order, and late or missing ones are counted.
 */
package com.torvitix;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import org.junit.Test;

/** The reordering the peer controller gives each media stream. */
public class ReorderBufferTest {
	@Test
	public void releasesPacketsInSequenceAndCountsTheLate() {
		ReorderBuffer buffer = new ReorderBuffer(4, 0, null);
		assertTrue(buffer.add(new DatagramPacket(new byte[1], 1), 10, 5));
		assertTrue(buffer.add(new DatagramPacket(new byte[2], 2), 12, 5));
		// add returns false for the late 11 and the duplicate 12, yet 11 is still released in its
		// place and counted as the one reordered packet, while the duplicate of length 4 never
		// comes out.
		assertFalse(buffer.add(new DatagramPacket(new byte[3], 3), 11, 5));
		assertFalse(buffer.add(new DatagramPacket(new byte[4], 4), 12, 5));
		assertTrue(buffer.add(new DatagramPacket(new byte[5], 5), 13, 5));
		for (int length : new int[] {1, 3, 2, 5}) {
			assertEquals(length, buffer.get(5).getLength());
		}
		assertEquals(1, buffer.getPacketReordered());
		assertFalse(buffer.add(new DatagramPacket(new byte[1], 1), 10, 5));
		assertTrue(buffer.checkSeq(1, 6));
		assertTrue(buffer.checkSeq(3, 6));
		// Under key 6, sequences 1 and 3 leave 2 missing, which counts as one lost packet.
		assertEquals(1, buffer.getLossPacketNbr(6));
	}
}
