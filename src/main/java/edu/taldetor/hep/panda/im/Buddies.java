/*
 * Wraps a user-ID array for serialization; getBuddies returns the very array given to the
 * constructor, not a copy.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;

/** The user IDs of a user's buddies. */
public class Buddies implements Serializable {
	private static final long serialVersionUID = 1L;
	private int[] buddies;

	public Buddies(int[] buddies) {
		this.buddies = buddies;
	}

	public int[] getBuddies() {
		return buddies;
	}
}
