/*
 * receive walks a compound packet one sub-packet at a time: it reads the common header, handles
 * the types it knows, then jumps to the sub-packet's declared end. Whatever it parses goes to the
 * RtpSession as reports, member updates, removals or events, and expireMembers runs after every
 * packet. After shutdown, calls return at once.
 */
package com.torvitix.eat.rtp;

import com.torvitix.ControlMessage;
import com.torvitix.DefaultSession;
import com.torvitix.MessageData;
import com.torvitix.Record;
import com.torvitix.RtpSession;
import com.torvitix.StampedText;
import com.torvitix.Stats;

import edu.taldetor.hep.panda.media.RTCP;

import java.nio.ByteBuffer;

/**
 * Takes apart the RTCP that reaches the session through the media connection and tells the session:
 * sender and receiver reports, source descriptions, goodbyes and application packets.
 */
public class RTCPReceiver {
	private final RtpSession session;
	private volatile boolean running = true;

	public RTCPReceiver(RtpSession session) {
		this.session = session;
	}

	/** Takes one compound RTCP packet apart. */
	public void receive(byte[] data, int length) {
		if (!running) return;
		ByteBuffer in = ByteBuffer.wrap(data, 0, length);
		// Stops at fewer than 8 bytes, or at a first byte whose top two bits are not RTCP.VERSION.
		while (in.remaining() >= 8 && (data[in.position()] & 0xff) >> 6 == RTCP.VERSION) {
			int start = in.position();
			int count = in.get() & 0x1f;
			int type = in.get() & 0xff;
			// The length field counts 32-bit words minus one, so 6 gives 28 bytes; end is clamped
			// to the received length.
			int end = Math.min(length, start + ((in.getShort() & 0xffff) + 1) * 4);
			long now = System.currentTimeMillis();
			if (type == RTCP.RTCP_SR || type == RTCP.RTCP_RR) {
				MessageData report = new MessageData();
				report.timestamp = now;
				report.payload = new Stats();
				report.payload.timestamp = now;
				// The sender's SSRC, skipped for both types.
				in.getInt();
				if (type == RTCP.RTCP_SR) {
					report.payload.timestamp = in.getLong();
					// Skips two words after the 64-bit timestamp; the third is taken as sentBytes.
					in.getInt();
					in.getInt();
					report.payload.sentBytes = in.getInt() & 0xffffffffL;
				}
				// Only the first 24-byte report block is read; the low 24 bits of its second word
				// go to lostPackets.
				if (count > 0 && in.position() + 24 <= end) {
					in.getInt();
					report.payload.lostPackets = in.getInt() & 0xffffff;
					report.payload.receivedBytes = in.getInt() & 0xffffffffL;
					report.payload.jitter = in.getInt() & 0xffffffffL;
				}
				session.onPacket(report);
			} else if (type == RTCP.RTCP_SDES) {
				for (int chunk = 0; chunk < count && in.position() + 4 <= end; chunk++) {
					long source = in.getInt() & 0xffffffffL;
					// Items run until the END byte. Each item needs a kind byte and a length byte,
					// and its text is cut at end.
					while (in.position() + 2 <= end && data[in.position()] != RTCP.RTCP_SDES_END) {
						ControlMessage message = new ControlMessage();
						message.sourceId = source;
						message.body = new Record();
						message.body.kind = in.get();
						byte[] text = new byte[Math.min(in.get() & 0xff, end - in.position())];
						in.get(text);
						message.body.text = new String(text);
						session.updateMember(message);
					}
					// the END item, then zeros up to the next 32-bit word
					if (in.position() < end) in.get();
					while (in.position() < end && (in.position() - start) % 4 != 0) in.get();
				}
			} else if (type == RTCP.RTCP_BYE) {
				for (int i = 0; i < count && in.position() + 4 <= end; i++) {
					session.removeMember(in.getInt() & 0xffffffffL);
				}
				if (in.position() < end) {
					// The optional reason is length-prefixed and is likewise cut at end.
					byte[] reason = new byte[Math.min(in.get() & 0xff, end - in.position())];
					in.get(reason);
					StampedText event = new StampedText();
					event.timestamp = now;
					event.text = new String(reason);
					session.onSessionEvent(event);
				}
			} else if (type == RTCP.RTCP_APP) {
				DefaultSession event = new DefaultSession();
				event.timestamp = now;
				session.handleEvent(event);
			}
			// Jumping to end keeps the walk aligned however much of the body was read. end is at
			// least four bytes past start, so each pass advances.
			in.position(end);
		}
		session.expireMembers();
	}

	public void shutdown() {
		running = false;
	}
}
