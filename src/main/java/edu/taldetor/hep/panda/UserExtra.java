package edu.taldetor.hep.panda;

import java.io.Serializable;
import java.util.Date;

/**
 * Data structure passed between client (Koala/Portal) and Panda with some 
 * extra information about the user
 * @see User
 * 
 */

public class UserExtra implements Serializable {
	private static final long serialVersionUID = -6093771706202696122L;

	public String phone;
	public String homePage;
	public String address;
	public String language;
	public boolean emailConfirmed;
	public Date lastTimeLogged;
	public Date registrationDate;
	
	public int userID = 0;
	public boolean disabled;
	
	public UserExtra(int userID){
		this.userID = userID;
	}
	
	public String toString() {
		return "[" + userID + "" + phone + "" + homePage + "" + address + "" + language + "" + emailConfirmed + "" + disabled;
	}
}
