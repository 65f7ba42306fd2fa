package com.torvitix.eat.rtp;

import com.torvitix.ControlMessage;
import com.torvitix.DefaultSession;
import com.torvitix.MessageData;
import com.torvitix.Record;
import com.torvitix.RtpSession;
import com.torvitix.StampedText;
import com.torvitix.Stats;

import edu.taldetor.hep.panda.media.RTCP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Reads the RTCP that reaches the session's RTCP port and tells the session:
 * sender and receiver reports, source descriptions, goodbyes and application packets.
 */
public class RTCPReceiver extends Thread {
	private final RtpSession session;
	private final DatagramSocket socket;
	private volatile boolean running = true;

	public RTCPReceiver(RtpSession session) throws SocketException {
		this.session = session;
		socket = new DatagramSocket(session.getRtcpPort(), session.getAddress());
		setName("RTCPReceiver");
		setDaemon(true);
		start();
	}

	public void run() {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		while (running) {
			try {
				packet.setLength(2048);
				socket.receive(packet);
				receive(packet.getData(), packet.getLength());
			} catch (IOException e) {
				if (running) e.printStackTrace();
			}
		}
	}

	/** Takes one compound RTCP packet apart. */
	void receive(byte[] data, int length) {
		ByteBuffer in = ByteBuffer.wrap(data, 0, length);
		while (in.remaining() >= 8 && (data[in.position()] & 0xff) >> 6 == RTCP.VERSION) {
			int start = in.position();
			int count = in.get() & 0x1f;
			int type = in.get() & 0xff;
			int end = Math.min(length, start + ((in.getShort() & 0xffff) + 1) * 4);
			long now = System.currentTimeMillis();
			if (type == RTCP.RTCP_SR || type == RTCP.RTCP_RR) {
				MessageData report = new MessageData();
				report.timestamp = now;
				report.payload = new Stats();
				report.payload.timestamp = now;
				in.getInt();
				if (type == RTCP.RTCP_SR) {
					report.payload.timestamp = in.getLong();
					in.getInt();
					in.getInt();
					report.payload.sentBytes = in.getInt() & 0xffffffffL;
				}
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
			in.position(end);
		}
		session.expireMembers();
	}

	public void shutdown() {
		running = false;
		socket.close();
	}
}
