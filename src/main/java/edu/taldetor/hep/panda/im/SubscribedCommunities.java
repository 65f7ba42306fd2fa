/*
 * Serializable set of community IDs for one user, kept as an int array with null standing for the
 * empty set. addCommunity never edits the array in place; it builds a new array and installs it
 * through setCommunites. hasCommunity does a linear scan.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;
import java.util.Date;

public class SubscribedCommunities  implements Serializable {

	private static final long serialVersionUID = 4397829798794129953L;

	protected int userID = 0;
	public int communityStatus;
	public Date created = new Date();

	protected int [] communities = null;

	public SubscribedCommunities(int userID) {
		this.userID = userID;
	}

	/**
	 * ID 0 is ignored for adds but allowed for deletes, and adding a present ID or deleting an
	 * absent one changes nothing. Example: deleting 7 from {3,7,9} gives {3,9}, and then adding 4
	 * gives {3,9,4}.
	 */
	public void addCommunity(int communityID, boolean delete) {
 		if (communityID == 0 && !delete) return;

		int [] newComms = null;

		int len = ((communities != null) ? communities.length : 0);

		if (delete) {
			if (len <= 0) return;
			if (!hasCommunity(communityID)) return;

			// Removing the only ID leaves newComms null, so the set becomes null again; the loop
			// writes nothing because that one entry matches.
			if (len - 1 != 0) newComms = new int[len - 1];

			int k = 0;
			for (int i = 0; i < len; i++) {
				// Arrays built here hold each ID once, so exactly len-1 entries are copied.
				if (communities[i] != communityID) newComms[k++] = communities[i];
			}
		} else {
			if (hasCommunity(communityID)) return;

			newComms = new int[len + 1];

			if (len > 0) System.arraycopy(communities, 0, newComms, 0, len);

			newComms[len] = communityID;
		}

		setCommunites(newComms);
	}

	public int [] getCommunities() {
		return communities;
	}

	public int getUser() {
		return userID;
	}

	public boolean hasCommunity(int communityID) {
		if (communities != null) {
			for (int i = 0; i < communities.length; i++)
				if (communityID == communities[i]) return true;
		}
		return false;
	}

	public void setCommunites(int [] communities) {
		this.communities = communities;
	}

}
