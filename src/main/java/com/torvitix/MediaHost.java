/*
 * Keeps the host's mode, role, activity flags and two byte counters. It reaches the
 * PandaConnection through TorviTix.instance on every call, so it works with whichever connection
 * is current. setRole puts the host in the connection's mediaHostList, and stop takes it out and
 * stops streaming. Outgoing calls all end in the five-argument send, which builds one sequenced
 * MediaPacket.
 */
package com.torvitix;

import com.torvitix.network.PandaConnection;

import edu.taldetor.hep.panda.media.MediaPacket;

/**
 * A local end of the meeting's media. Media from the server reaches it through
 * send(data, offset, length, proto) once it has a role in the connection's host
 * list; media it is given for the server (send with copy, write, deliver) goes
 * out as media packets while it is streaming.
 */
public abstract class MediaHost {
	public String name = getClass().getSimpleName();
	public int mediaType = 0;
	protected int mode = 0;
	protected int role = -1;
	protected boolean active = false;
	private boolean receiving = false;
	/**
	 * Streaming starts out on; only setStreaming and stop change it.
	 */
	private boolean streaming = true;
	private double forwardedBytes = 0;
	private double receivedBytes = 0;
	/**
	 * Numbers outgoing packets from 0 in order and wraps past the int range.
	 */
	private int seq = 0;

	/** Hands media from the server on to the local side; type 0 is RTP, 1 RTCP. */
	public abstract int sendData(byte[] data, int offset, int length, int type);

	public abstract void initChannels(int type);

	public abstract void resetState();

	public void send(byte[] data, int offset, int length, int type) {
		// Incoming media goes straight to the subclass's sendData, and its return value is
		// dropped.
		sendData(data, offset, length, type);
	}

	/** Sends local media to the server; the bytes are copied, as the caller reuses its buffer. */
	public void send(byte[] data, int offset, int length, int type, boolean copy) {
		PandaConnection connection = TorviTix.instance.getPandaConnection();
		// Nothing is sent, and seq does not advance, while streaming is off or there is no
		// connection or peer controller.
		if (!streaming || connection == null || connection.tcpPeerController == null) return;
		MediaPacket packet = new MediaPacket();
		// The packet is addressed with the connection's current destination fields.
		packet.setBuffer(data, offset, length, mediaType, (byte) type, connection.destType, connection.destUI, connection.destPanda);
		packet.seq = seq++;
		connection.sendMediaPacket(packet);
	}

	public void write(byte[] data, int offset, int length, int type, boolean copy) {
		send(data, offset, length, type, copy);
	}

	/** Media from the local channels, for the server. */
	public void deliver(byte[] data, int offset, int length, int type) {
		send(data, offset, length, type, true);
	}

	/** Takes part in the connection's media routing in the given role. */
	public void setRole(int role) {
		this.role = role;
		PandaConnection connection = TorviTix.instance.getPandaConnection();
		// The contains check keeps one entry per host when the role changes.
		if (connection != null && !connection.mediaHostList.contains(this)) connection.mediaHostList.add(this);
	}

	public void stop() {
		PandaConnection connection = TorviTix.instance.getPandaConnection();
		if (connection != null) connection.mediaHostList.remove(this);
		stopStreaming();
	}

	public void enable(boolean active, boolean receiving, int mode) {
		this.active = active;
		this.receiving = receiving;
		setMode(mode);
	}

	public boolean isActive() { return active; }

	/**
	 * The flag is returned as is; reset has no effect here.
	 */
	public boolean isReceiving(boolean reset) { return receiving; }

	public void setMode(int mode) { this.mode = mode; }

	public void setStreaming(boolean streaming) { this.streaming = streaming; }

	public void stopStreaming() { setStreaming(false); }

	public void resetBuffers(boolean forwarded, boolean received) {
		if (forwarded) forwardedBytes = 0;
		if (received) receivedBytes = 0;
	}

	/** The server's own traffic is not counted. */
	public boolean isKnownHost(String address) {
		PandaConnection connection = TorviTix.instance.getPandaConnection();
		// False without a connection or peer controller; otherwise this is an exact string match
		// against the peer name.
		return connection != null && connection.tcpPeerController != null
				&& address.equals(connection.tcpPeerController.getPeerName());
	}

	public double getForwardedBytes() { return forwardedBytes; }

	public void setForwardedBytes(double bytes) { forwardedBytes = bytes; }

	public double getReceivedBytes() { return receivedBytes; }

	public void setReceivedBytes(double bytes) { receivedBytes = bytes; }

	public void onDone() {
		// Completion simply clears the subclass state.
		resetState();
	}
}
