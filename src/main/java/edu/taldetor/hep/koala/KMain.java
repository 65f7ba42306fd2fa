/*
 * Abstract base for the GUI's main object, declaring meeting, user, license, community and exit
 * operations that a subclass must supply, plus the inherited time callback. The static main field
 * starts null, so code reading it needs a subclass instance assigned there first.
 */
package edu.taldetor.hep.koala;

import com.torvitix.CommunityManager;

import edu.taldetor.hep.koala.listeners.KoalaTimeListener;
import edu.taldetor.hep.panda.User;
import edu.taldetor.hep.panda.meeting.Meeting;

import java.awt.Color;
import java.util.Date;

/**
 * Purpose: Contains methods or fields used throughout the KoalaGUI.
 * 
 */
public abstract class KMain implements KoalaTimeListener {
	public static KMain main = null;

	public abstract Meeting getMeeting();
	public abstract Color getEVOBackground();
	public abstract boolean isJoinMeetingOK(boolean val);
	public abstract void sendObject(Object to);
	public abstract void exitKoala();
	public abstract boolean isKoalaExiting();
	public abstract boolean isAcademicLicense();
	public abstract boolean isGuestUser();
	public abstract User user();
	public abstract void setAutoEnterMeetingID(int meetingID);
	public abstract boolean isHelpEmailSet();

	/**
	 * The only instance field here; it defaults to false.
	 */
	public boolean classRoomAllowed = false;
	public abstract void changedEndOfMeeting(Date date);
	public abstract void joinMeeting(Meeting meeting, boolean askPassword);

	public abstract void checkAutoEnter(Meeting meeting);
	public abstract Meeting getAutoEnterMeeting();
	public abstract int getCrossMeetingID(Meeting meeting);
	public abstract boolean isPresenceStarted();
	public abstract void setJoinMeetingOK(boolean b);
	public abstract void setAcadmicLicense(boolean b);
	public abstract CommunityManager getCommunityManager();
	public abstract int getPandaVersion();
	public abstract void unjoinMeeting();
	public abstract boolean isCrossMeeting(Meeting meetingP);
}
