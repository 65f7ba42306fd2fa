/*
 * A serializable chat message record with public fields. The constructor sets every field but
 * meetingID, which stays 0 until it is assigned, as a meeting message needs.
 */
package com.torvitix;

import edu.taldetor.hep.panda.UserMobile;

import java.io.Serializable;
import java.util.Date;

/** A chat message: chatType 1 goes to one user (destID), 3 to a meeting (meetingID). */
public class IMChatMobile implements Serializable {
	private static final long serialVersionUID = 1L;
	public int chatType;
	public UserMobile srcIM;
	public int destID;
	public String IMMsg;
	public int meetingID;
	public Date timestamp;

	public IMChatMobile(int chatType, UserMobile srcIM, int destID, String IMMsg, Date timestamp) {
		this.chatType = chatType;
		this.srcIM = srcIM;
		this.destID = destID;
		this.IMMsg = IMMsg;
		this.timestamp = timestamp;
	}
}
