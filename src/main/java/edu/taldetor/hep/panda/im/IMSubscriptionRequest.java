/*
 * Serializable subscription request for one user. status takes one of the community codes 0 to 3
 * or the buddy codes 10 to 15 declared here, askingID holds a second int ID that defaults to 0,
 * and created is stamped when the object is built.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;
import java.util.Date;

public class IMSubscriptionRequest  implements Serializable {

	private static final long serialVersionUID = 4397829778794129953L;

	public static int COMMMUNITY_OK = 0;
	public static int COMMMUNITY_PENDING = 1;
	public static int COMMMUNITY_REJECTED = 2;
	public static int COMMMUNITY_REMOVE = 3;

	public static int BUDDY_OK = 10;
	public static int BUDDY_PENDING = 11;
	public static int BUDDY_REJECTED = 12;

    public static int BUDDY_REMOVE = 13;
    public static int BUDDY_TEMP_ADD = 14;
    public static int BUDDY_TEMP_REM = 15;


	/**
	 * Set only through the constructor and read through getUser.
	 */
	protected int userID = 0;
	public int status;
	public Date created = new Date();
	public String message;

	public int askingID = 0;

	public IMSubscriptionRequest(int userID) {
		this.userID = userID;
	}

	public int getUser() {
		return userID;
	}

}
