/*
 * Every method is a one-line static call into tritonus TConversionTool that returns its result
 * unchanged, so the library decides what happens on bad offsets or counts. Offsets are in bytes
 * and n counts samples. The copying forms read from in and write to out, and the in-place forms
 * rewrite b.
 */
package com.torvitix;

import org.tritonus.share.sampled.TConversionTool;

/**
 * 16-bit sample access and G.711 conversions, copying and in place, as tritonus gives them.
 * The 8-bit calls take signed = true for signed samples; the 16-bit calls take bigEndian.
 */
public final class SampleWriter {
	/**
	 * Both read the two bytes at offset in the given order; this one widens to int, while toSample
	 * keeps a short.
	 */
	public static int readSample(byte[] b, int offset, boolean bigEndian) { return TConversionTool.bytesToInt16(b, offset, bigEndian); }
	public static short toSample(byte[] b, int offset, boolean bigEndian) { return TConversionTool.bytesToShort16(b, offset, bigEndian); }
	/**
	 * Only the low 16 bits of sample are written.
	 */
	public static void writeSample(int sample, byte[] b, int offset, boolean bigEndian) { TConversionTool.intToBytes16(sample, b, offset, bigEndian); }

	/** PCM to mu-law (PcmCodec's encoding) and back; the A-law calls convert between the two laws. */
	public static void encode8(byte[] in, int inOff, byte[] out, int outOff, int n, boolean signed) { TConversionTool.pcm82ulaw(in, inOff, out, outOff, n, signed); }
	/**
	 * Each 16-bit sample becomes one mu-law byte, so out needs n bytes while in holds 2n.
	 */
	public static void encode16(byte[] in, int inOff, byte[] out, int outOff, int n, boolean bigEndian) { TConversionTool.pcm162ulaw(in, inOff, out, outOff, n, bigEndian); }
	/**
	 * Makes the same call as decodeToULaw.
	 */
	public static void encodeALaw(byte[] in, int inOff, byte[] out, int outOff, int n) { TConversionTool.alaw2ulaw(in, inOff, out, outOff, n); }
	/**
	 * The 8-bit in-place forms keep one byte per sample, so the data's size does not change.
	 */
	public static void writeEncoded8(byte[] b, int off, int n, boolean signed) { TConversionTool.pcm82ulaw(b, off, n, signed); }
	public static void writeEncodedALaw(byte[] b, int off, int n) { TConversionTool.alaw2ulaw(b, off, n); }
	public static void writeMuLaw(byte[] b, int off, int n, boolean bigEndian) { TConversionTool.pcm162ulaw(b, off, n, bigEndian); }
	public static void convert8(byte[] in, int inOff, byte[] out, int outOff, int n, boolean signed) { TConversionTool.ulaw2pcm8(in, inOff, out, outOff, n, signed); }
	public static void convert16(byte[] in, int inOff, byte[] out, int outOff, int n, boolean bigEndian) { TConversionTool.ulaw2pcm16(in, inOff, out, outOff, n, bigEndian); }
	/**
	 * Makes the same call as encodeULaw; writeToALaw and encodeULawInPlace also match each other.
	 */
	public static void convertToALaw(byte[] in, int inOff, byte[] out, int outOff, int n) { TConversionTool.ulaw2alaw(in, inOff, out, outOff, n); }
	public static void write8(byte[] b, int off, int n, boolean signed) { TConversionTool.ulaw2pcm8(b, off, n, signed); }
	public static void writeToALaw(byte[] b, int off, int n) { TConversionTool.ulaw2alaw(b, off, n); }

	/** PCM to A-law (ALawCodec's encoding) and back; the mu-law calls convert between the two laws. */
	public static void encode8Bit(byte[] in, int inOff, byte[] out, int outOff, int n, boolean signed) { TConversionTool.pcm82alaw(in, inOff, out, outOff, n, signed); }
	/**
	 * As with mu-law, 2n input bytes give n A-law bytes.
	 */
	public static void encode16Bit(byte[] in, int inOff, byte[] out, int outOff, int n, boolean bigEndian) { TConversionTool.pcm162alaw(in, inOff, out, outOff, n, bigEndian); }
	public static void encodeULaw(byte[] in, int inOff, byte[] out, int outOff, int n) { TConversionTool.ulaw2alaw(in, inOff, out, outOff, n); }
	public static void encode8BitInPlace(byte[] b, int off, int n, boolean signed) { TConversionTool.pcm82alaw(b, off, n, signed); }
	public static void encodeULawInPlace(byte[] b, int off, int n) { TConversionTool.ulaw2alaw(b, off, n); }
	public static void writeALaw(byte[] b, int off, int n, boolean bigEndian) { TConversionTool.pcm162alaw(b, off, n, bigEndian); }
	public static void decode8Bit(byte[] in, int inOff, byte[] out, int outOff, int n, boolean signed) { TConversionTool.alaw2pcm8(in, inOff, out, outOff, n, signed); }
	/**
	 * Each A-law byte expands to two PCM bytes in the given order.
	 */
	public static void decode16Bit(byte[] in, int inOff, byte[] out, int outOff, int n, boolean bigEndian) { TConversionTool.alaw2pcm16(in, inOff, out, outOff, n, bigEndian); }
	public static void decodeToULaw(byte[] in, int inOff, byte[] out, int outOff, int n) { TConversionTool.alaw2ulaw(in, inOff, out, outOff, n); }
	public static void decode8BitInPlace(byte[] b, int off, int n, boolean signed) { TConversionTool.alaw2pcm8(b, off, n, signed); }
	public static void decodeToULawInPlace(byte[] b, int off, int n) { TConversionTool.alaw2ulaw(b, off, n); }
}
