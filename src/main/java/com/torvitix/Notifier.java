/*
 * Keeps the hand state and message and, after each change, asks the connection's presence updater
 * to send a heartbeat.
 */
package com.torvitix;

/**
 * The user's raised hand: 0 down, 1 raised with a message, which goes out with
 * the user's presence.
 */
public class Notifier {
	private final TorviTix app;
	private int handState = 0;
	private String message = null;

	public Notifier(TorviTix app) {
		this.app = app;
	}

	public int getHandState() {
		return handState;
	}

	public void raiseHand(String message) {
		handState = 1;
		this.message = message;
		publish();
	}

	public void cancelHandRaise() {
		handState = 0;
		message = null;
		publish();
	}

	public String getPresenceExtra() {
		return message;
	}

	private void publish() {
		// With no connection or presence updater, the change is kept but no heartbeat is sent.
		if (app.getPandaConnection() != null && app.getPandaConnection().updateIMPresence != null) {
			app.getPandaConnection().updateIMPresence.sendHeartbeat();
		}
	}
}
