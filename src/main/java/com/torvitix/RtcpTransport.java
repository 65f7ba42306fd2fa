/*
 * Builds RTP-style packets in one reusable 2000-byte buffer: byte 0 holds the version bits, byte 1
 * the payload type, bytes 2-3 the sequence, bytes 4-7 the timestamp and bytes 8-11 the session ID.
 * The constructor fixes bytes 0 and 8-11 and opens a multicast or plain socket depending on the
 * address. Each send call fills the changing header fields, copies the payload after the header,
 * passes the packet to the application's video connection when there is one, and adds the payload
 * size to a counter that takeBytesSent reads and clears.
 */
package com.torvitix;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Random;

public class RtcpTransport {
	private RtpSession session;
	private long sessionId;
	TorviTix app;
	private int port;
	private InetAddress address;
	private DatagramSocket socket;
	private MulticastSocket multicastSocket;
	private int sequence = 0;
	private byte[] buffer = new byte[2000];
	private DatagramPacket packet;
	private long pendingBytes;
	private int ttl = 200;
	protected boolean multicast = false;

	/**
	 * With a null address the transport stays unicast and send does nothing.
	 */
	public RtcpTransport(InetAddress address, int port, RtpSession session) throws Exception {
		this.session = session;
		sessionId = this.session.localSsrc;

		this.address = address;
		this.port = port;
		app = TorviTix.instance;
		if (this.address != null) {
			multicast = this.address.isMulticastAddress();
		}
		if (multicast) {
			multicastSocket = new MulticastSocket();
			multicastSocket.setReuseAddress(true);
			multicastSocket.setLoopbackMode(true);
			multicastSocket.setTimeToLive(ttl);
			multicastSocket.joinGroup(this.address);
			System.out.println(R.insert("", 423) + this.address + R.insert("", 54) + port);
		} else {
			socket = new DatagramSocket();
		}
		// The packet wraps the same buffer, so header bytes written later are already in it.
		packet = new DatagramPacket(buffer, buffer.length, this.address, this.port);

		// set version to 2, padding, extension and CC are all 0
		buffer[0] = -128;

		// write session ID to bytes 8-11, which stay fixed for the session
		writeSessionId(buffer, sessionId);

		// initialize sequence with a random value
		Random rnd = new Random();
		// The random start is not masked to 16 bits until the first incrementSequence, but
		// writeSequence only writes the low 16 bits anyway.
		sequence = rnd.nextInt();

		sequence++;
		pendingBytes = 0;
	}

	/**
	 * Writes the low 32 bits of sessionId big-endian; 0x01020304 becomes bytes 1, 2, 3, 4.
	 */
	private final void writeSessionId(byte[] buffer, long sessionId) {
		buffer[8] = (byte) ((sessionId >> 24) & 0xff);
		buffer[9] = (byte) ((sessionId >> 16) & 0xff);
		buffer[10] = (byte) ((sessionId >> 8) & 0xff);
		buffer[11] = (byte) (sessionId & 0xff);
	}

	/**
	 * Wraps at 16 bits: 0xFFFF plus one becomes 0.
	 */
	private final void incrementSequence() {
		sequence++;
		sequence &= 0xFFFF;

	}

	private final void writeTimestamp(byte[] buffer, long timestamp) {
		buffer[4] = (byte) ((timestamp >> 24) & 0xff);
		buffer[5] = (byte) ((timestamp >> 16) & 0xff);
		buffer[6] = (byte) ((timestamp >> 8) & 0xff);
		buffer[7] = (byte) (timestamp & 0xff);
	}

	private final void writeSequence(byte[] buffer, int seq) {
		buffer[2] = (byte) ((seq >> 8) & 0xff);
		buffer[3] = (byte) (seq & 0xff);
	}

	/**
	 * Counts payload bytes only, not the 12 header bytes, and resets the counter so each call
	 * returns the amount since the last call.
	 */
	public long takeBytesSent() {
		long sent = pendingBytes;
		pendingBytes = 0;
		return sent;
	}

	/**
	 * length plus the 12-byte header must fit the 2000-byte buffer, so length can be at most 1988
	 * or the copy throws; payloadType is cast to a byte, keeping only its low 8 bits.
	 */
	public void send(byte[] payload, int length, int payloadType, long timestamp) {
		if (address != null) {
			buffer[1] = (byte) payloadType;
			writeSequence(buffer, sequence);
			writeTimestamp(buffer, timestamp);
			// payload follows the 12-byte header
			System.arraycopy(payload, 0, buffer, 12, length);

			if (app.getVideoConnection() != null) {
				app.getVideoConnection().write(buffer, 0, length + 12, 0, true);
			}

			packet.setData(buffer);
			packet.setLength(length + 12);

			pendingBytes += length;
			incrementSequence();
		}
	}
}
