package com.torvitix;

import java.util.Date;

/**
 * Receives the time provided by the torvitix server.
 */
public interface DateListener {

	/**
	 * This method allows for the setting of the current server time for the
	 * torvitix client.
	 *
	 * @param serverClock the new server time
	 */
	public void setServerTime(Date serverClock);
}
