/*
 * Schedules this timer task to call the native nativeSendRTCP(0) every 5 seconds, starting after
 * 0.5 seconds. requestRtcp asks the most recently created instance for an extra call with argument
 * 1, and does nothing if none exists.
 */
package com.torvitix.network;

import com.torvitix.R;

import java.util.Timer;
import java.util.TimerTask;

public class VideoRTCPThread extends TimerTask {
	private static VideoRTCPThread instance;

	private Timer timer = null;

	public VideoRTCPThread() {
		this.timer = new Timer(R.insert("", 171));
		timer.schedule(this, 500, 5000);
		instance = this;
	}

	public static void requestRtcp() {
		if (instance != null)
			instance.nativeSendRTCP(1);
	}

	private native int nativeSendRTCP(int rtcp);

	@Override
	public void run() {
		nativeSendRTCP(0);
	}

}
