/*
 * getPresences returns the live Vector, so a caller iterating it should lock it as PresenceHelper
 * does.
 */
package com.torvitix;

import edu.taldetor.hep.panda.im.IMPresenceMob;

import java.util.Vector;

/**
 * A list of presences.
 */
public class PresenceStore {
	protected final Vector<IMPresenceMob> presences = new Vector<IMPresenceMob>();

	public Vector<IMPresenceMob> getPresences() {
		return presences;
	}

	public void clearPresences() {
		presences.clear();
	}
}
