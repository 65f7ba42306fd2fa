/*
 * Callback for a MeetingRequest reply; having one method, it can be implemented by a lambda.
 */
package com.torvitix;

import edu.taldetor.hep.panda.meeting.MeetingRequest;

/**
 * Told about the server's replies to meeting requests.
 */
public interface MeetingListener {
	public void onMeetingRequest(MeetingRequest request);
}
