package edu.taldetor.hep.panda.proxy;

import java.io.Serializable;

/**
 * This object is sent from a client to the server to notify the server what room
 * the user has connected to and because it is sent with some regularity, it used
 * to detect whether the client is connected and what room they are in
 */
public class ProxyAlive implements Serializable{
	private static final long serialVersionUID = -829682992138531519L;
	public int vr_num;
	public int userID;
	public int videoMode;
	
	public ProxyAlive(int vr_num, int userID){
		this.vr_num = vr_num;
		this.userID = userID;
		this.videoMode = 0;
	}
	public ProxyAlive(int vr_num, int userID, int videoMode){
		this.vr_num = vr_num;
		this.userID = userID;
		this.videoMode = videoMode;
	}

}
