package com.torvitix;

/*
 * This class doesn't do much but contain some public members.
 */
public class Stats {

	/** The sent bytes. */
	public long sentBytes;
	
	/** The received bytes. */
	public long receivedBytes;
	
	/** The lost packets. */
	public long lostPackets;
	
	/** The timestamp. */
	public long timestamp;
	
	/** The jitter. */
	public long jitter;
}
