/*
 * Carries one chat across the connection; PandaConnection.seal resets isSealed to false when
 * sealing fails, leaving IMObj and from plain.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;

/** A chat object on its way through the server; IMObj and from are SealedObjects when isSealed. */
public class IMChatSealed implements Serializable {
	private static final long serialVersionUID = 1L;
	public boolean isSealed;
	public Object IMObj;
	public Object from;
	public int chatType;
	public int destID;
	public int meetingID;
}
