/*
 * Runs on a separate thread to check whether either of two configured URLs returns a non-empty
 * body, then reports the state string given to start and the boolean result through the callback.
 * start only launches a run when the current state equals a fixed value, and run overwrites the
 * state once the callback has returned or thrown.
 */
package com.torvitix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UrlFetcher extends Thread {

	private String state = ResourceLookup.valueOf(165, "");
	private MessageListener callback;
	private boolean running = true;
	private BufferedReader reader;
	private URL primaryUrl;
	private URL fallbackUrl;

	/**
	 * If building the first URL throws, fallbackUrl is never assigned either.
	 */
	public UrlFetcher(MessageListener callback) {
		setName(R.insert("", 188));
		this.callback = callback;
		try {
			primaryUrl = new URL(ResourceLookup.valueOf(188, ""));
			fallbackUrl = new URL(ResourceLookup.valueOf(268, ""));
		} catch (MalformedURLException e) {
			System.out.println(R.insert("", 95) + primaryUrl + " " + e);
		}
	}

	/**
	 * The fallback URL is tried first and any non-empty body returns true at once; on an empty
	 * body or an I/O error the primary URL decides the result. Lines are joined with no separators
	 * because only the total length matters.
	 */
	private final boolean fetch() {
		try {
			URLConnection dc = fallbackUrl.openConnection();
			reader = new BufferedReader(new InputStreamReader(dc.getInputStream()));
			String fetch = "";
			String line;
			while ((line = reader.readLine()) != null) {
				fetch = fetch + line;
			}
			if (fetch.length() > 0) {
				System.out.println(R.insert("", 214));
				return true;
			}
		} catch (MalformedURLException e) {
			System.out.println(ResourceLookup.valueOf(138, "") + e);
		} catch (IOException e) {
			System.out.println(R.insert("", 25));
		}
		try {
			URLConnection dc = primaryUrl.openConnection();
			reader = new BufferedReader(new InputStreamReader(dc.getInputStream()));
			String fetch = "";
			String line;
			while ((line = reader.readLine()) != null) {
				fetch = fetch + line;
			}
			if (fetch.length() > 0) {
				System.out.println(ResourceLookup.valueOf(156, ""));
				return true;
			} else {
				return false;
			}
		} catch (MalformedURLException e) {
			System.out.println(ResourceLookup.valueOf(101, "") + e);
			return false;
		} catch (IOException e) {
			System.out.println(R.insert("", 143));
			return false;
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Synchronizing makes the state check and update atomic across callers; a new Thread wrapping
	 * this object runs it, so start can launch repeated runs rather than failing on a thread
	 * already started.
	 */
	public boolean start(String state) {
		synchronized (this) {
			try {
				if (this.state.equals(R.insert("", 110))) {
					this.state = state;
					new Thread(this).start();
					return true;
				} else {
					System.out.println(R.insert("", 6));
				}
			} catch (Exception e) {
				System.out.println(ResourceLookup.valueOf(81, ""));
			}
		}
		return false;
	}

	/**
	 * An exception from fetch or the callback is caught here, so the state reset below happens
	 * either way.
	 */
	@Override
	public void run() {
		try {
			callback.onMessage(R.insert("", 225), state, fetch());
		} catch (Exception e) {
			System.out.println(ResourceLookup.valueOf(234, ""));
		}
		state = ResourceLookup.valueOf(6, "");
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
