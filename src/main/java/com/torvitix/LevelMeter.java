/*
 * write decodes each byte pair as a signed sample in the format's byte order and keeps the largest
 * magnitude per channel. It stores the levels, which the getters return until the next call; the
 * other fields are plain holders.
 */
package com.torvitix;

import android.os.Build;

/**
 * Measures 16-bit PCM as it passes: the peak of each channel, their mean and a
 * smoothed level, on a scale of 0 to 128. Base of the microphone capture thread.
 */
public class LevelMeter {
	protected VoiceController output;
	public Thread worker;
	protected int leftLevel;
	private int rightLevel;
	private int midLevel;
	private int smoothedLevel;
	private int skew;
	private int recordDelay;

	public void write(AudioFormat format, byte[] data, int offset, int length) {
		// A zero or negative channel count is read as mono.
		int channels = Math.max(1, format.getChannels());
		boolean bigEndian = format.isBigEndian();
		int[] peak = new int[2];
		for (int i = offset, n = 0; i + 1 < offset + length; i += 2, n++) {
			int sample = bigEndian ? (data[i] << 8) | (data[i + 1] & 0xff) : (data[i + 1] << 8) | (data[i] & 0xff);
			// Channels after the second all count toward the right peak.
			int channel = Math.min(n % channels, 1);
			peak[channel] = Math.max(peak[channel], Math.abs(sample));
		}
		// Shifting by 8 maps a magnitude of up to 32768 to 0..128; a sample of -32768 gives 128.
		leftLevel = peak[0] >> 8;
		rightLevel = channels > 1 ? peak[1] >> 8 : leftLevel;
		midLevel = (leftLevel + rightLevel) / 2;
		// Each call halves the distance: a level of 40 before and a mid level of 80 give 60.
		smoothedLevel = (smoothedLevel + midLevel) / 2;
	}

	/** Measures the samples and returns how many there were. */
	public int writeCount(AudioFormat format, byte[] data, int offset, int length) {
		write(format, data, offset, length);
		// Counts 16-bit samples over all channels, not frames: 100 stereo bytes give 50.
		return length / 2;
	}

	public int getLeftLevel() { return leftLevel; }

	public int getRightLevel() { return rightLevel; }

	public int getMidLevel() { return midLevel; }

	public int getSmoothedLevel() { return smoothedLevel; }

	public void setSmoothedLevel(int level) { smoothedLevel = level; }

	public int getSkew() { return skew; }

	public void setSkew(int skew) { this.skew = skew; }

	public void setRecordDelay(int delay) { recordDelay = delay; }

	public int getRecordDelay() { return recordDelay; }

	public String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** Starts measuring afresh. */
	public void restart() {
		leftLevel = rightLevel = midLevel = smoothedLevel = 0;
	}

	public void waitForWorker() throws InterruptedException {
		// A worker never joins itself, which would wait forever.
		if (worker != null && worker != Thread.currentThread()) worker.join();
	}
}
