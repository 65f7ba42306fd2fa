/*
 * run tries the server URLs in order and sends the login object on the first one that connects.
 * handleLogin then stores the user and sets Login.loginReady, or it forwards the failure to
 * ActivityHub. The volatile stopping flag is set by shutdown and cleared by reset.
 */
package com.torvitix;

import com.torvitix.gui.Login;
import com.torvitix.gui.VideoEncodeView;

import edu.taldetor.hep.panda.LoginMobile;

/**
 * Connects to the first server that answers, signs in with the login that Login
 * gave the application, and reports the outcome to the status listeners.
 */
public class NetworkThread extends Thread implements Owner {
	private volatile boolean stopping = false;

	public NetworkThread() {
		setName("NetworkThread");
	}

	public void run() {
		TorviTix app = TorviTix.instance;
		for (String host : app.getServerUrls()) {
			// The flag is checked before each host is tried.
			if (stopping) return;
			if (app.connectAndJoin(host, false)) {
				app.sendObject(app.getLoginInfo());
				return;
			}
		}
	}

	/** The server's answer to the login: a user with an ID means signed in. */
	public void handleLogin(LoginMobile reply) {
		// A missing user or a userID of 0 counts as refused.
		if (reply.user != null && reply.user.userID != 0) {
			TorviTix.instance.setUserInfo(reply.user);
			Login.loginReady = true;
		} else {
			notifyFailure(reply.login, reply.reason, "");
		}
	}

	public void notifyFailure(String host, String message, String reason) {
		// host is not used; the text shown is message followed by reason.
		ActivityHub.setActive(false, message + reason);
	}

	public boolean isStopping() {
		return stopping;
	}

	public void shutdown() {
		stopping = true;
		interrupt();
	}

	public void reset() {
		stopping = false;
		Login.loginReady = false;
	}

	/** The video encoder of the meeting screen, when it shows. */
	public Player getPlayer() {
		return VideoEncodeView.current;
	}
}
