/*
 * Classifies a meeting by its start and end times against the current clock, with a ten-minute
 * window for a meeting that is about to start.
 */
package com.torvitix;

import edu.taldetor.hep.panda.meeting.BasicMeeting;
import edu.taldetor.hep.panda.meeting.Meeting;

import java.util.Date;

/**
 * Indicates some meeting state.
 */
public class MeetingStatus {

	public static final int STATE_NONE = 0;
	public static final int STATE_ENDED = 1;
	public static final int STATE_LATER = 2;
	public static final int STATE_STARTING_SOON = 3;

	public static final int SOON_MARGIN_MILLIS = 600000; // 10 minutes

	public static int statusOf(BasicMeeting meeting) {
		return statusFor(meeting.start, meeting.end);
	}

	public static int statusOfMeeting(Meeting meeting) {
		return statusFor(meeting.start, meeting.end);
	}

	/**
	 * A null end gives NONE. An end before now gives ENDED. A start after now plus ten minutes
	 * gives LATER. A start now plus five minutes gives STARTING_SOON. A meeting that has started
	 * but not ended stays NONE. start must be non-null whenever end is.
	 */
	public static int statusFor(Date start, Date end) {
		int status = STATE_NONE;
		if (end != null) {
			Date nw = new Date();
			Date soon = new Date(nw.getTime() + SOON_MARGIN_MILLIS);

			if (end.before(nw)) {
				status = STATE_ENDED;
			} else if (start.after(soon)) {
				status = STATE_LATER;
			} else if (start.after(nw)) {
				status = STATE_STARTING_SOON;
			}
		}
		return status;
	}
}
