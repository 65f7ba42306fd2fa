/*
 * Serializable chunk of bytes tagged with an ID and a sequence number; the constructor leaves
 * bytes null and size 0 for the caller to fill.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;

public class Bite implements Serializable {

	private static final long serialVersionUID = -8933887577790507447L;
	
	public static int maxBiteSize = 1000;
	
	public int ID = 0;
	public int seq = 0;
	public int size;
	public byte[] bytes = null;
	
	public Bite(int ID, int seq) {
		this.ID = ID;
		this.seq = seq;
	}
	
}
