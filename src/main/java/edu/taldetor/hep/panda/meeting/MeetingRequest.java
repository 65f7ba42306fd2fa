/*
 * Carries a meeting query to the server and, filled in by the server, its answer; a listener
 * matches the reply to its query by reqID, and meetings gives the number of entries in
 * meetingList.
 */
package edu.taldetor.hep.panda.meeting;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/** A query for meetings and, from the server, its reply under the same reqID. */
public class MeetingRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final SimpleDateFormat ReqDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public int reqID;
	public int request;
	public int meetingSerial;
	public int meetings;
	public String query;
	public ArrayList<Meeting> meetingList;
	public AdvancedMeeting advMeeting;

	public MeetingRequest(int reqID) {
		this.reqID = reqID;
	}
}
