/*
 * Bundles an AudioFormat built from the constructor's format arguments with a channel number, a
 * priority and a label, all held in public fields and stored without checks.
 */
package com.torvitix;

public class CodecProfile {

	public AudioFormat settings;

	public int channel;

	public int priority;

	public String label;

	public CodecProfile(
			final AudioFormat.Encoding encoding, float sampleRate,
										 int sampleSizeInBits, int channels, int frameSize, float frameRate,
										 boolean bigEndian, int channel, int priority, String label) {
		settings = new AudioFormat(encoding, sampleRate, sampleSizeInBits, channels, frameSize, frameRate, bigEndian);
		this.channel = channel;
		this.priority = priority;
		this.label = label;
	}
}
