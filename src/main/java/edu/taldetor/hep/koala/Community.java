/*
 * Holds a community's type, id, name, restrictions and optional keys, email patterns, portal URL
 * and partner name. The full constructor turns any field whose trimmed text is "null" into a real
 * null; for emailRegExp only the first element is checked. The copy constructor copies every
 * field, and the emailRegExp array is shared by reference.
 */
package edu.taldetor.hep.koala;

/**
 * Data describing a community
 * 
 * 
 */

public class Community {
	int type;
	public int id;
	String name;
	/**
	 * Left at 0 by the first two constructors; only the copy constructor carries it over.
	 */
	public int restrictions = 0;

	public String userKey;
	public String[] emailRegExp;
	public String portalURL;
	public String adminKey;
	public String partnerName;

	public Community(int type, int id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}

	public Community(int type, int id, String name, String userKey,
			String adminKey, String[] emailRegExp, String portalURL,
			String partnerName) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.userKey = (userKey != null && userKey.trim().equals("null")) ? null
				: userKey;
		this.adminKey = (adminKey != null && adminKey.trim().equals("null")) ? null
				: adminKey;
		this.emailRegExp = (emailRegExp != null && emailRegExp[0].trim()
				.equals("null")) ? null : emailRegExp;
		this.portalURL = (portalURL != null && portalURL.trim().equals("null")) ? null
				: portalURL;
		this.partnerName = (partnerName != null && partnerName.trim().equals(
				"null")) ? null : partnerName;
	}

	public Community(Community community) {
		this.type = community.type;
		this.id = community.id;
		this.name = community.name;
		this.restrictions = community.restrictions;
		this.userKey = community.userKey;
		this.adminKey = community.adminKey;
		this.emailRegExp = community.emailRegExp;
		this.portalURL = community.portalURL;
		this.partnerName = community.partnerName;
	}

	public int ID() {
		return this.id;
	}

	public String toString() {
		return this.name;
	}

	public int type() {
		return this.type;
	}
}
