/*
 * Checks when two IMPresenceMob presences match: the same user, the same non-zero meeting, or any
 * community shared between one side's current community or list and the other side's. Zero meeting
 * and community IDs never match on their own.
 */
package edu.taldetor.hep.panda.im;

import static org.junit.Assert.*;

import edu.taldetor.hep.panda.UserMobile;
import org.junit.Test;

public class IMPresenceMobTest {
	private static IMPresenceMob presence(int userID, int meetingID, int current, int... communities) {
		UserMobile user = new UserMobile();
		user.userID = userID;
		IMPresenceMob p = new IMPresenceMob(user);
		p.meetingID = meetingID;
		p.currentCommunity = current;
		// Passing no communities leaves the list null rather than empty, so the cases without
		// lists also test matching against a null list.
		p.communities = communities.length == 0 ? null : communities;
		return p;
	}

	@Test
	public void matchesByUserMeetingOrSharedCommunity() {
		assertTrue(presence(1, 0, 0).matches(presence(1, 0, 0)));
		assertTrue(presence(1, 5, 0).matches(presence(2, 5, 0)));
		assertFalse(presence(1, 0, 0).matches(presence(2, 0, 0)));
		assertTrue(presence(1, 0, 3).matches(presence(2, 0, 3)));
		assertTrue(presence(1, 0, 0, 4, 8).matches(presence(2, 0, 0, 9, 8)));
		assertTrue(presence(1, 0, 0, 4).matches(presence(2, 0, 4)));
		assertTrue(presence(1, 0, 6).matches(presence(2, 0, 0, 6)));
		assertFalse(presence(1, 0, 6, 7).matches(presence(2, 0, 0, 9)));
		assertTrue(presence(1, 0, 0, 6).hasCommunity(6));
	}
}
