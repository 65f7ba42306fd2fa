/*
 * Serializable acknowledgement naming a chunk by ID and sequence number, with an ok flag.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;

public class BiteAck implements Serializable {

	private static final long serialVersionUID = 3496152784645472469L;
	
	public int ID = 0;
	public int seq = 0;
	public boolean ok;
	
}
