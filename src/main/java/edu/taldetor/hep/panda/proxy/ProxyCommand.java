package edu.taldetor.hep.panda.proxy;

import java.io.Serializable;

/**
 * Serialized command with a parameter, addressed to a room.
 */
public class ProxyCommand implements Serializable{
	private static final long serialVersionUID = 7346295793413528692L;
	public int roomID;
	public String param;
	
	public ProxyCommand(int roomID, String param){
		this.roomID = roomID;
		this.param = param;
	}
}
