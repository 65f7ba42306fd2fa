/*
 * Callback contract for receiving one MeetingUpdate per call.
 */
package com.torvitix;

import edu.taldetor.hep.panda.meeting.MeetingUpdate;

public interface MeetingUpdateListener {
	void onMeetingUpdate(MeetingUpdate mu);
}
