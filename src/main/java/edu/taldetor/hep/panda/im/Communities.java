/*
 * Serializable pair of string arrays, both null until set, with the int constants OPEN as 0 and
 * NEEDS_CONFIRMATION as 1.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;

public class Communities implements Serializable {

	private static final long serialVersionUID = 2072268217311768159L;

	public static final int OPEN = 0;
	public static final int NEEDS_CONFIRMATION = 1;
	

	public String[] types = null;
	public String[] communites = null;
}
