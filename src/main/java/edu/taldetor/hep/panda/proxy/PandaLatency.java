package edu.taldetor.hep.panda.proxy;

import java.io.Serializable;

/**
 * This object is sent from a client to the server to measure latency between clients
 */
public class PandaLatency implements Serializable{
	private static final long serialVersionUID = -829682992138531519L;
	public int id;
	public long timestamp;
	public long timestampReturn;
	public long latency;
	
	public PandaLatency(int id, long latency, long timestamp){
		this.id = id;
		this.timestamp=timestamp;
		this.timestampReturn=0;
		this.latency=latency;
	}
}
