/*
 * Static time and random helpers. now() defers to TorviTix.currentServerTime, applyOffset shifts a
 * date by offset, and register drives every ClockListener from one shared timer.
 */
package com.torvitix;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/** Time source adjusted to the server's clock; random numbers for RTP. */
public final class Clock {
	/** Server time less local time, in milliseconds (set by TorviTix.setServerTime). */
	public static long offset = 0;
	static boolean receiving = true;
	private static final List<ClockListener> listeners = new CopyOnWriteArrayList<ClockListener>();
	private static Timer timer;

	public static Date now() {
		return TorviTix.currentServerTime();
	}

	/**
	 * With offset 1500, a local 10:00:00.000 becomes 10:00:01.500.
	 */
	public static Date applyOffset(Date date) {
		return new Date(date.getTime() + offset);
	}

	public static TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	public static Date startOfDay(Date date) {
		Calendar cal = Calendar.getInstance(getTimeZone());
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** Refreshes the listener every Category.REFRESH_INTERVAL seconds. */
	public static synchronized void register(ClockListener listener) {
		listeners.add(listener);
		// The daemon timer is made once, under the class lock, and does not keep the JVM from
		// exiting. Its first run comes one period after the first registration, and onRefresh runs
		// on the timer thread for every listener.
		if (timer == null) {
			timer = new Timer("Clock", true);
			long period = Category.REFRESH_INTERVAL * 1000L;
			timer.schedule(new TimerTask() {
				public void run() {
					for (ClockListener l : listeners) l.onRefresh();
				}
			}, period, period);
		}
	}

	/**
	 * Runs at once, on the caller's thread.
	 */
	public static void refresh(ClockListener listener) {
		listener.onRefresh();
	}

	public static long nextLong() {
		return RandomUtil.random.nextLong();
	}

	public static int nextInt() {
		return RandomUtil.nextInt();
	}

	public static void setReceiving(boolean value) {
		receiving = value;
	}
}
