/*
 * Serializable presence snapshot of one mobile user. It records the meeting the user is in, a
 * status string, audio and video tool names with send flags, and several timestamps. Community
 * membership is kept as one current ID plus an optional array. matches decides whether two
 * snapshots are related by checking user ID, then meeting, then community overlap, while
 * hasCommunity looks only at the array.
 */
package edu.taldetor.hep.panda.im;

import edu.taldetor.hep.panda.UserMobile;

import java.io.Serializable;
import java.util.Date;

public class IMPresenceMob  implements Serializable {

	private static final long serialVersionUID = -656401643279208003L;
	
	public UserMobile user;

	public int currentCommunity = 0;
        /**
         * Null means no extra communities; hasCommunity and matches both treat null as empty.
         */
        public  int [] communities = null;
									
	public int meetingID = 0;
	public String status = null;
	public Date timestamp = null;
	public String audioTool = null;
	public boolean audioSend = false;
	public String videoTool = null;
	public boolean videoSend = false;
	public Date started = null;
	public Date idle = null;
	public String extra = null;
	public Date joined = null;

	public IMPresenceMob(UserMobile user) {
		this.user = user;
	}

	public IMPresenceMob(UserMobile user, String status,
	                     int meetingID,
	                     String audioTool, boolean audioSend,
	                     String videoTool, boolean videoSend,
	                     Date started
	                    ) {
		this.user = user;
		this.status = status;
		this.meetingID = meetingID;
		this.audioTool = audioTool;
		this.audioSend = audioSend;
		this.videoTool = videoTool;
		this.videoSend = videoSend;
		this.started = started;

		timestamp = null;
	}

	/**
	 * Linear scan of the array only; currentCommunity is not consulted, so a user whose current
	 * community is 5 and whose array is null returns false for 5.
	 */
	public boolean hasCommunity(int communityID) {
		if (communities != null) {
			for (int i = 0; i < communities.length; i++) 
				if (communityID == communities[i]) return true;
		}
		return false;
	}

	/**
	 * Returns true at the first rule that holds: equal userID when both users are non-null, equal
	 * positive meetingID, equal positive currentCommunity, then overlap between one side's current
	 * ID and the other's array or between the two arrays. otherBuddy itself must be non-null.
	 * Example: A has current 0 and array {4,7}, and B has current 7 with a null array, so the
	 * check against A's array returns true.
	 */
	public boolean matches(IMPresenceMob otherBuddy) {
		if (otherBuddy.user != null && user != null &&
		    otherBuddy.user.userID == user.userID ) return true;

		if (meetingID > 0 && meetingID == otherBuddy.meetingID) return true;

		if (currentCommunity > 0 && currentCommunity == otherBuddy.currentCommunity) return true;
		else {
			// These cross checks have no positivity test, so a current community of 0 can match an
			// array entry of 0.
			if (communities != null && otherBuddy.communities != null) {
				for (int i = 0; i < communities.length; i++) {
					if (otherBuddy.currentCommunity == communities[i]) return true;
					
					for (int j = 0; j < otherBuddy.communities.length; j++) {
						if (currentCommunity == otherBuddy.communities[j]) return true;
						if (otherBuddy.communities[j] == communities[i]) return true;
					}
				}
			}
			else if (communities != null) {
				for (int i = 0; i < communities.length; i++) {
					if (otherBuddy.currentCommunity == communities[i]) return true;
				}
			}
			else if (otherBuddy.communities != null) {
				for (int j = 0; j < otherBuddy.communities.length; j++) {
					if (currentCommunity == otherBuddy.communities[j]) return true;
				}
			}
		}

		return false;
	}

	public String toString() {
		String comm = "";

		if (communities != null) comm += "" + communities.length;


		// Returns the user's first and last name separated by a space, so user must be non-null
		// here.
		return "" + user.firstName + " " + user.lastName;
	}

}
