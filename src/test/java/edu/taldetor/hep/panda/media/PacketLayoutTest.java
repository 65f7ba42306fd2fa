/*
 * Pins the byte layouts of three packet formats: the RTP header fields read and written through
 * RTP, the fixed 52-byte MBoneRemoteControlPacket, and MediaPacket's own header followed by the
 * RTP bytes, round-tripped through toBytes and readBuffer.
 */
package edu.taldetor.hep.panda.media;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import org.junit.Test;

public class PacketLayoutTest {
	@Test
	public void rtpHeaderFieldsRoundTrip() {
		byte[] packet = new byte[RTP.RTP_HEADER_LENGTH];
		packet[0] = (byte) (RTP.VERSION << 6);
		packet[1] = (byte) 0x80;
		RTP.setPayloadType(packet, 3);
		RTP.setSeqNumber(packet, (short) 0xBEEF);
		RTP.setTimeStamp(packet, 0x01020304);
		RTP.setSSRC(packet, 0xCAFEBABE);
		assertEquals(2, RTP.getVersion(packet));
		assertEquals(3, RTP.getPayloadType(packet));
		// The second byte was set to 0x80 first, so 0x83 shows that setPayloadType writes the low
		// seven bits and keeps the marker bit.
		assertEquals((byte) 0x83, packet[1]);
		assertEquals((short) 0xBEEF, RTP.getSeqNumber(packet));
		assertEquals(0x01020304, RTP.getTimeStamp(packet));
		assertEquals(0xCAFEBABE, RTP.getSSRC(packet));
		// An 8-byte array ends before the SSRC field at offset 8, and this assertion requires
		// getSSRC to return 0 rather than throw.
		assertEquals(0, RTP.getSSRC(new byte[8]));
	}

	@Test
	public void remoteControlPacketCarriesCommandAndStateName() {
		MBoneRemoteControlPacket command = new MBoneRemoteControlPacket();
		command.createCommand(5, 100, 200);
		ByteBuffer words = ByteBuffer.wrap(command.getPacketByteArray());
		assertEquals(52, command.getPacketLength());
		// The command packet's word at 32 differs from the state packet's only by the 5 in its
		// first byte; its length of 4 words plus the header word gives 20 bytes, which ends at 52.
		assertEquals(0x85cc0004, words.getInt(32));
		assertEquals(100, words.getInt(44));
		assertEquals(200, words.getInt(48));

		MBoneRemoteControlPacket state = new MBoneRemoteControlPacket("ab");
		ByteBuffer named = ByteBuffer.wrap(state.getPacketByteArray());
		assertEquals(52, state.getPacketLength());
		assertEquals(0x80cc0004, named.getInt(32));
		// The state name is read as UTF-16 chars from offset 44, and the third char shows that it
		// ends with a NUL.
		assertEquals("ab\0", named.position(44).asCharBuffer().subSequence(0, 3).toString());
	}

	@Test
	public void mediaPacketRoundTripsItsBytes() {
		byte[] rtp = new byte[RTP.RTP_HEADER_LENGTH + 3];
		RTP.setSSRC(rtp, 42);
		rtp[12] = 7;
		MediaPacket packet = new MediaPacket();
		packet.setBuffer(rtp, 0, rtp.length, 1, (byte) 1, 1, 12, 3);
		packet.seq = 99;
		// The byte is cleared after setBuffer, so reading back 7 shows that setBuffer copied the
		// RTP bytes rather than keeping the array.
		rtp[12] = 0;
		byte[] wire = packet.toBytes();
		assertEquals(MediaPacket.HEADER_LENGTH + rtp.length, wire.length);
		MediaPacket read = new MediaPacket();
		read.readBuffer(wire, wire.length);
		assertEquals(1, read.media);
		assertEquals(1, read.proto);
		assertEquals(1, read.destType);
		assertEquals(12, read.destID);
		assertEquals(3, read.panda);
		assertEquals(99, read.seq);
		assertEquals(rtp.length, read.getRTPLength());
		assertEquals(42, RTP.getSSRC(read.getRTP()));
		assertEquals(7, read.getRTP()[12]);
		// The packet now starts 2 bytes into a larger array, so the three-argument readBuffer must
		// honour its offset.
		byte[] framed = new byte[wire.length + 4];
		System.arraycopy(wire, 0, framed, 2, wire.length);
		read.readBuffer(framed, 2, wire.length);
		assertEquals(99, read.seq);
	}
}
