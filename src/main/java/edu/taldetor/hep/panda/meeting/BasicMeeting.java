/*
 * Holds a meeting's summary fields as a serializable value and converts to and from a full
 * Meeting. Both constructors derive isPassword from passwordHash, and toMeeting copies the fields
 * back onto a new Meeting.
 */
package edu.taldetor.hep.panda.meeting;

import com.torvitix.PrivateChatManager;
import com.torvitix.R;

import java.io.Serializable;
import java.util.Date;

public class BasicMeeting implements Serializable {
    private static final long serialVersionUID = -7471009797503688515L;
	
    // members
	public int ID;
	public int owner;
	public int communityID;
	public int type;
	public String title;
	public String icon;
	public String description;
	public Date start;
	public Date end;
	public String passwordHash;
	/**
	 * True only when passwordHash is non-null and non-empty; both constructors recompute it, so it
	 * follows the hash given at construction.
	 */
	public boolean isPassword;
	public int advancedMeetingID;
	
	/**
	 * The password argument is stored unchanged as passwordHash, and icon always starts null here.
	 */
	public BasicMeeting(int ID, int owner, int communityID, int type, String title, 
			String description, Date start, Date end, String password, int advancedMeetingID) {
		this.ID = ID;
		this.owner = owner;
		this.communityID = communityID;
		this.type = type;
		this.title = title;
		this.icon = null;
		this.description = description;
		this.start = start;
		this.end = end;
		this.passwordHash = password;
		if(passwordHash != null && passwordHash.length() > 0)
			isPassword = true;
		else
			isPassword = false;
		this.advancedMeetingID = advancedMeetingID;
	}
	/**
	 * Copies each summary field from the meeting, including icon and advancedMeetingID, then
	 * recomputes isPassword rather than reading it from the source.
	 */
	public BasicMeeting(Meeting meeting) {
		this.ID = meeting.ID;
		this.owner = meeting.owner;
		this.communityID = meeting.communityID;
		this.type = meeting.type;
		this.title = meeting.title;
		this.icon = meeting.icon;
		this.description = meeting.description;
		this.start = meeting.start;
		this.end = meeting.end;
		this.passwordHash = meeting.passwordHash;
		if(passwordHash != null && passwordHash.length() > 0)
			isPassword = true;
		else
			isPassword = false;
		this.advancedMeetingID = meeting.advancedMeetingID;
	}
	/**
	 * Builds a Meeting from this summary; pandaVRID receives the same value as ID, and isPassword
	 * and advancedMeetingID are not set on the result.
	 */
	public Meeting toMeeting() {
		Meeting meeting = new Meeting(0);
		meeting.ID = this.ID;
		meeting.pandaVRID = this.ID;
		meeting.title = this.title;
		meeting.description = this.description;
		meeting.passwordHash = this.passwordHash;
		meeting.owner = this.owner;
		meeting.communityID = this.communityID;
		meeting.type = this.type;
		meeting.icon = this.icon;
		meeting.start = this.start;
		meeting.end = this.end;
		return meeting;
	}
	
	// debug
	@Override
	public String toString() {
		return "" + ID + PrivateChatManager.valueOf(298, "") + owner + " " + communityID + " " + type + "" + title
				+ R.insert("", 333) + start + "" + end;
	}
}
