/*
 * Registers with ActivityHub on construction and keeps presences in the Vector, sorted by
 * PresenceComparator. The change and buddy callbacks do nothing.
 */
package com.torvitix;

import edu.taldetor.hep.panda.im.Buddies;
import edu.taldetor.hep.panda.im.IMPresenceMob;

import java.util.Collections;
import java.util.Iterator;

/**
 * The participants of the current meeting, one presence a user, the user first
 * and the others by name.
 */
public class PresenceHelper extends PresenceStore implements PresenceListener {
	private final TorviTix app;

	public PresenceHelper(TorviTix app) {
		this.app = app;
		ActivityHub.register(this);
	}

	public void onPresenceAdded(IMPresenceMob presence) {
		// Presences without a user are ignored, so every stored entry has one and the loop can
		// read its userID.
		if (presence.user == null) return;
		synchronized (presences) {
			for (Iterator<IMPresenceMob> i = presences.iterator(); i.hasNext();) {
				if (i.next().user.userID == presence.user.userID) i.remove();
			}
			// The old entry is removed even when the new presence belongs to another meeting.
			if (presence.meetingID > 0 && presence.meetingID == app.getMeetingIdOrNone()) {
				presences.add(presence);
				Collections.sort(presences, new PresenceComparator(app));
			}
		}
	}

	public void onPresenceChanged(IMPresenceMob presence, boolean added) {
	}

	public void onBuddiesUpdated(Buddies buddies) {
	}
}
