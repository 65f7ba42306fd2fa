/*
 * Plain holder for a Sample packet, final flag and timestamp.
 */
package com.torvitix;

public class TimedEntry {

	public Sample packet;

	public boolean isFinal;

	public long timestamp;
}
