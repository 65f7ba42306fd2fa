/*
 * Describes one meeting for serialization, with helpers for moderator checks and option lookup;
 * toString's "ID title" form is what MainScreen's list shows.
 */
package edu.taldetor.hep.panda.meeting;

import java.io.Serializable;
import java.util.Date;

public class Meeting implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public int pandaVRID;
	public int owner;
	public int communityID;
	public int type;
	public int advancedMeetingID;
	public int attendees;
	public String title;
	public String icon;
	public String description;
	public String passwordHash;
	/** key=value pairs separated by ';' */
	public String options;
	public Date start;
	public Date end;
	public int[] moderators;

	public Meeting(int ID) {
		this.ID = ID;
	}

	public boolean isModerator(int userID) {
		// The owner counts as a moderator even when moderators is null.
		if (owner == userID) return true;
		if (moderators != null) {
			for (int id : moderators) {
				if (id == userID) return true;
			}
		}
		return false;
	}

	/** The value of key in options, or null. */
	public static String getMeetingOption(String options, String key) {
		if (options == null) return null;
		for (String pair : options.split(";")) {
			int eq = pair.indexOf('=');
			// Keys and values are trimmed and only the first '=' splits, so in "a=1; b = x=y" key
			// "b" gives "x=y"; pairs without '=' are skipped and the first matching key wins.
			if (eq >= 0 && pair.substring(0, eq).trim().equals(key)) return pair.substring(eq + 1).trim();
		}
		return null;
	}

	public String toString() {
		return ID + " " + title;
	}
}
