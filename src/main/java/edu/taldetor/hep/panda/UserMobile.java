/*
 * Serializable user record for the mobile client holding id, login, names, contact fields, flags,
 * a color string and a creation timestamp.
 */
package edu.taldetor.hep.panda;

import java.io.Serializable;
import java.util.Date;

public class UserMobile implements Serializable {
	private static final long serialVersionUID = 140442297032204881L;
	public int userID = 0;
	public String login = "";
	public String firstName = "";
	public String lastName = "";

	public String email = "";
	public String location = "";
	public int flags = 0;
	public String color = null;

	public Date timestamp = new Date();

	public UserMobile() {
	}

	public String getColorHex() {
		String col = color != null ? color : "";
		// Left-pads the color with zeros to six characters; for example, "ff" becomes "0000ff" and
		// null gives "000000", while longer strings come back unchanged.
		for (int i = col.length(); i < 6; i++) {
			col = "0" + col;
		}
		return col;
	}

	public String name() {
		return firstName + " " + lastName;
	}

	public String toString() {
		return name();
	}
}
