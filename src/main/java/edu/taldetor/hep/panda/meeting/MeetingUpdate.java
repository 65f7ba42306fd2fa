/*
 * Serializable message that pairs a Meeting with a delete flag and a result string.
 */
package edu.taldetor.hep.panda.meeting;

import java.io.Serializable;

public class MeetingUpdate implements Serializable {
	private static final long serialVersionUID = 1L;
	public boolean delete;
	public String result;
	public Meeting meeting;
}
