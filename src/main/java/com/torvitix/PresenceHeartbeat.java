package com.torvitix;

import com.torvitix.network.PandaConnection;

import edu.taldetor.hep.panda.im.IMPresenceMob;

import java.util.Timer;
import java.util.TimerTask;

public class PresenceHeartbeat extends TimerTask {
	protected PandaConnection connection;
	public boolean suspended = false;
	protected CallEventSink source;
	public boolean active;
	protected boolean statusSent;

	public PresenceHeartbeat(PandaConnection connection) {
		this.connection = connection;
		active = true;
		Timer timer = new Timer(ResourceLookup.valueOf(-34, ""));
		timer.schedule(this, 2000, 10000);
	}

	/**
	 * Sends a presence for the given meeting.
	 *
	 * @param meetingID
	 *            the meeting ID to send.
	 */
	public void sendPresence(int meetingID) {
		IMPresenceMob mob = presence();

		mob.meetingID = meetingID;
		sendMobile(mob);
	}

	public void setSource(CallEventSink source) {
		this.source = source;
	}

	public void sendStatus(int status) {
		statusSent = true;
		IMPresenceMob mob = presence();

		mob.status = IdleMonitor.keyEight + (status > 0 ? status + "" : "");
		mob.meetingID = -1;
		transmit(mob, true);
		transmit(mob, false);
	}

	/**
	 * Sends the current presence information.
	 */
	public void sendHeartbeat() {
		sendMobile(presence());
	}

	/** The source's presence, or a plain one of this user while no source is set. */
	private IMPresenceMob presence() {
		return source != null
		    ? source.getPresence()
		    : new IMPresenceMob(connection.main.getUserInfo(), IdleMonitor.keyFour, 0, null, false, null, false, null);
	}

	/**
	 * Sends presence information, sending the status first if it was not sent yet.
	 */
	public void sendMobile(IMPresenceMob mob) {
		if (mob.user != null) {
			if (!this.statusSent) this.sendStatus(0);
			transmit(mob, false);
		}
	}

	public void transmit(IMPresenceMob mob, boolean tcp) {
		if (connection.sendEncryptionCount > 0) {
			connection.sendObject(connection.useEncryption);
			connection.sendEncryptionCount = 0;
		}
		if (tcp) {
			connection.sendObject(mob);
		} else {
			connection.sendObjectDirect(mob);
		}

		if (connection.hasMediaPeer()) {
			connection.sendMediaObject(mob);
		}
	}

	@Override
	public void run() {
		if (!suspended) sendHeartbeat();
	}

	public void stop() {
		cancel();
		this.active = false;
		this.statusSent = false;
	}
}
