/*
 * Serializable command message carrying the sender's numeric ID and string, a command and a
 * message; the three constructors set progressively more of these, leaving the rest null.
 */
package edu.taldetor.hep.panda.im;

import com.torvitix.PrivateChatManager;

import java.io.Serializable;

public class XchangeCom implements Serializable {

	private static final long serialVersionUID = 1896547071911549638L;

	public int fromID = 0;
	public String fromS = null;
	public String command = null;
	public String message = null;

    public XchangeCom(int fID, String fS) {

		fromID = fID;
		fromS = fS;
	}

    public XchangeCom(int fID, String fS, String c) {

		fromID = fID;
		fromS = fS;
		command = c;
	}

    public XchangeCom(int fID, String fS, String c, String m) {

		fromID = fID;
		fromS = fS;
		command = c;
		message = m;
	}

	/**
	 * Joins command, message, sender string and sender ID with two separators taken from
	 * PrivateChatManager.valueOf; null fields render as "null".
	 */
	public String toString() {
		String res = "";

		res += command;
		res += PrivateChatManager.valueOf(88, "");
		res += message;
		res += PrivateChatManager.valueOf(280, "");
		res += fromS;
		res += fromID;
		res += "";

		return res;
	}
}
