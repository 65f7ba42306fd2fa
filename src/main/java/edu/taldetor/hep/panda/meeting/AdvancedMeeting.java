/*
 * Pairs an advanced meeting ID with the Meeting it leads to, for serialization.
 */
package edu.taldetor.hep.panda.meeting;

import java.io.Serializable;

/** A meeting reached through an advanced meeting ID. */
public class AdvancedMeeting implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public Meeting meetingDescr;
}
