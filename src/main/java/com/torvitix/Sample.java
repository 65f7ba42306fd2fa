/*
 * Holder for a value with its minimum, maximum and three long time fields.
 */
package com.torvitix;

public class Sample {
	public double value;
	public double minimum;
	public double maximum;
	public long time;
	public long start;
	public long end;
}
