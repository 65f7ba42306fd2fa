/*
 * Plain holder pairing a text string with a long timestamp.
 */
package com.torvitix;

public class StampedText {

	public long timestamp;

	public String text;
}
