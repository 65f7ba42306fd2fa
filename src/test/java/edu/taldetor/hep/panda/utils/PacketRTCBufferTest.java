/*
 * Exercises PacketRTCBuffer's per-SSRC sequence tracking: add reorders packets and rejects
 * repeats, getSeq hands them back in order, and checkSeq counts received and lost packets.
 */
package edu.taldetor.hep.panda.utils;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import org.junit.Test;

public class PacketRTCBufferTest {
	private static DatagramPacket packet() {
		return new DatagramPacket(new byte[1], 1);
	}

	@Test
	public void reordersPacketsOfOneSsrcAndDropsDuplicates() {
		PacketRTCBuffer buffer = new PacketRTCBuffer(4);
		assertTrue(buffer.add(packet(), 1, 7));
		assertTrue(buffer.add(packet(), 3, 7));
		buffer.add(packet(), 2, 7);
		assertFalse(buffer.add(packet(), 3, 7));
		assertTrue(buffer.add(packet(), 4, 7));
		assertFalse(buffer.add(packet(), 2, 7));
		for (int seq = 1; seq <= 4; seq++) {
			// Packets come back in order 1 to 4 although 3 was added before 2, and each is
			// reported as 65536 plus its number.
			assertEquals(65536 + seq, buffer.getSeq(7));
		}
		assertEquals(1, buffer.getPacketReordered());
	}

	@Test
	public void countsLostAndReceivedPackets() {
		PacketRTCBuffer buffer = new PacketRTCBuffer(4);
		for (int seq = 1; seq <= 20; seq++) {
			if (seq != 6) assertTrue(buffer.checkSeq(seq, 9));
		}
		assertFalse(buffer.checkSeq(20, 9));
		assertEquals(1, buffer.getLossPacketNbr(9));
		assertEquals(1, buffer.getTotalLossPacketNbr(9));
		assertEquals(18, buffer.getReceivedPacket(9));
		// The counts fit a count that starts from the second packet: 2 to 20 is 19 expected and 18
		// arrived (6 is missing), so the loss is 1 in 19, or 100/19 percent.
		assertEquals(100.0 / 19, buffer.getPacketLoss(9), 1e-9);
		assertTrue(buffer.checkSeq(6, 9));
		assertEquals(0, buffer.getLossPacketNbr(9));
		buffer.initLossPacket(9);
		assertEquals(0, buffer.getReceivedPacket(9));
		assertEquals(0, buffer.getLossPacketNbr(1));
	}
}
