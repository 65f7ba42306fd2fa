/*
 * Orders presence entries so the client's own user comes first, then by the string "firstName
 * lastName" in natural String order.
 */
package com.torvitix;

import edu.taldetor.hep.panda.im.IMPresenceMob;

import java.util.Comparator;

class PresenceComparator implements Comparator<IMPresenceMob> {
	private TorviTix client;
	
	public PresenceComparator(TorviTix client) {
		this.client = client;
	}

	@Override
	public int compare(IMPresenceMob first, IMPresenceMob second) {
		// The user should always come first
		int userID = client.getUserInfo().userID;
		// If both entries are the user, the first check wins and -1 is returned.
		if (first.user.userID == userID) {
			return -1;
		}
		if (second.user.userID == userID) {
			return 1;
		}
		String name1 = first.user.firstName+" "+first.user.lastName;
		String name2 = second.user.firstName+" "+second.user.lastName;
		return name1. compareTo(name2);
	}

}
