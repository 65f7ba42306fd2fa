/*
 * Serializable record from Panda to the GUI side holding Panda's name, version and time, printed
 * as name/version/time.
 */
package edu.taldetor.hep.panda;

import java.io.Serializable;
import java.util.Date;

/**
 * Data structure passed from Panda to Koala/GUI about general information. 
 * 
 * 
 */

public class PandaInfo implements Serializable {
	private static final long serialVersionUID = -2316604943797176861L;

	public String pandaName;
	/**
	 * The default of 1 is always overwritten by the only constructor.
	 */
	public int pandaVersion = 1;
	public Date pandaTime = null;

	public PandaInfo(String pandaName, int pandaVersion, Date pandaTime) {
		this.pandaName = pandaName;
		this.pandaVersion = pandaVersion;
		this.pandaTime = pandaTime;
	}

	public String toString() {
		return pandaName + "/" + pandaVersion + "/" + pandaTime;
	}
}
