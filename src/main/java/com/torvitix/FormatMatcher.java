/*
 * Compares audio formats at two strengths. sameSettings needs the encoding names, channels, sample
 * size, frame size and both rates to agree. compatible treats -1 in any of those numeric fields as
 * matching anything, and checks byte order only when it can matter.
 */
package com.torvitix;

public class FormatMatcher {
	/**
	 * Compares two audio formats for match.
	 */
	public static boolean sameSettings(final AudioFormat a1, final AudioFormat a2) {
		return (CodecResolver.sameName(a1.getEncoding(), a2.getEncoding()) &&
				a1.getChannels() == a2.getChannels() &&
				a1.getSampleSizeInBits() == a2.getSampleSizeInBits() &&
				a1.getFrameSize() == a2.getFrameSize() &&
				Math.abs(a1.getSampleRate() - a2.getSampleRate()) < 0.000000001 &&
				Math.abs(a1.getFrameRate() - a2.getFrameRate()) < 0.000000001
				);
	}

	/**
	 * Compares two audio formats for compatibility.
	 */
	public static boolean compatible(final AudioFormat a1, final AudioFormat a2) {
		return (CodecResolver.sameName(a1.getEncoding(), a2.getEncoding()) &&
				(a2.getSampleSizeInBits() <= 8 ||
						a1.getSampleSizeInBits() == -1 || a2.getSampleSizeInBits() == -1 ||
						a1.isBigEndian() == a2.isBigEndian()
						) &&
						intCompatible(a1.getChannels(), a2.getChannels()) &&
						intCompatible(a1.getSampleSizeInBits(), a2.getSampleSizeInBits()) &&
						intCompatible(a1.getFrameSize(), a2.getFrameSize()) &&
						floatCompatible(a1.getSampleRate(), a2.getSampleRate()) &&
						floatCompatible(a1.getFrameRate(), a2.getFrameRate())
				);
	}

	static boolean floatCompatible(final float v1, final float v2) {
		return (v1 == -1.0F || v2 == -1.0F ||
				Math.abs(v1 - v2) < 0.000000001);
	}

	static boolean intCompatible(final int i1, final int i2) {
		return (i1 == -1 || i2 == -1 || i1 == i2);
	}
}
