/*
 * Serializable login record with login name, password, a reason and an optional User; toString
 * shows only the login and the reason.
 */
package edu.taldetor.hep.panda;

import java.io.Serializable;

public class Login implements Serializable {
	private static final long serialVersionUID = 6849803860617679495L;

	public String login;
	public String pwd;
	public String reason;

	public User user = null;

	public String toString() {
		return login + " " + reason;
	}
}
