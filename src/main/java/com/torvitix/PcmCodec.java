/*
 * Converts sample streams to and from one coded 8-bit encoding. The same format list describes
 * both the accepted inputs and outputs. convert passes compatible streams through unchanged and
 * requires matching frame rate and channel count. It then wraps the stream in an EncodeStage when
 * the target is the coded encoding, or a DecodeStage when the source is. selectMode maps an
 * encoding, sample size and byte order to a mode from 1 to 5, and both stages switch on that mode.
 * Mode 0 marks an unsupported format and makes either stage's constructor throw.
 */
package com.torvitix;

import java.util.Arrays;

/**
 * Pcm Codec. Converts audio between sample encodings.
 */
public class PcmCodec extends AbstractCollector {
	public static AudioFormat.Encoding baseEncoding = CodecResolver.getOrCreate(ResourceLookup.valueOf(33, ""));
	public static AudioFormat.Encoding byteEncoding = CodecResolver.getOrCreate(TextResources.insert("", 36));
	public static AudioFormat.Encoding codedEncoding = CodecResolver.getOrCreate(ResourceLookup.valueOf(98, ""));
	public static AudioFormat.Encoding altEncoding = CodecResolver.getOrCreate(TextResources.insert("", 254));

	// formats
	private static final AudioFormat[] formats = new AudioFormat[] {
		new AudioFormat(baseEncoding, -1, 8, -1, -1, -1, false),
		new AudioFormat(baseEncoding, -1, 8, -1, -1, -1, false),

		new AudioFormat(byteEncoding, -1, 8, -1, -1, -1, false),
		new AudioFormat(byteEncoding, -1, 8, -1, -1, -1, false),

		new AudioFormat(baseEncoding, -1, 8, -1, -1, -1, true),
		new AudioFormat(baseEncoding, -1, 8, -1, -1, -1, true),

		new AudioFormat(byteEncoding, -1, 8, -1, -1, -1, true),
		new AudioFormat(byteEncoding, -1, 8, -1, -1, -1, true),

		new AudioFormat(baseEncoding, -1, 16, -1, -1, -1, false),
		new AudioFormat(baseEncoding, -1, 16, -1, -1, -1, false),

		new AudioFormat(baseEncoding, -1, 16, -1, -1, -1, true),
		new AudioFormat(baseEncoding, -1, 16, -1, -1, -1, true),

		new AudioFormat(altEncoding, -1, 8, -1, -1, -1, false),
		new AudioFormat(altEncoding, -1, 8, -1, -1, -1, true),

		new AudioFormat(codedEncoding, -1, 8, -1, -1, -1, false),
		new AudioFormat(codedEncoding, -1, 8, -1, -1, -1, true),
	};

	/**
	 * Constructor.
	 */
	public PcmCodec() {
		// The same list is passed for both arguments, so every listed format is offered on both
		// sides.
		super(
		    Arrays.asList(formats),
		    Arrays.asList(formats));
	}

	/**
	 * Select mode.
	 *
	 * @param f
	 *            the input format.
	 * @return the mode.
	 */
	private final int selectMode(AudioFormat f) {
		// Examples: base encoding at 16 bits gives 3 when big-endian and 4 otherwise. Base at 8
		// bits gives 2 whatever the byte order. Byte encoding at 8 bits gives 1. Alt encoding
		// gives 5 at any size. The coded encoding and anything else stay 0.
		int mode = 0;
		AudioFormat.Encoding encoding = f.getEncoding();
		boolean big = f.isBigEndian();
		int bits = f.getSampleSizeInBits();

		if (encoding.equals(baseEncoding)) {
			if (bits == 16) mode = big ? 3 : 4;
			else if (bits == 8) mode = 2;
		} else if (encoding.equals(byteEncoding)) {
			if (bits == 8) mode = 1;
		} else if (encoding.equals(altEncoding)) {
			mode = 5;
		}

		return mode;
	}

	/**
	 * Returns a track converting the given track to the target format.
	 */
	@Override
	public BlockInputStream convert(AudioFormat f, BlockInputStream s) {
		AudioFormat i = s.getSource();

		// No stage is built when the formats already agree.
		if (FormatMatcher.compatible(i, f)) return s;
		// Neither stage changes rate or channel count, so a mismatch is reported with both formats
		// and then rejected.
		if (!floatMatches(f.getFrameRate(), i.getFrameRate()) || !intMatches(f.getChannels(), i.getChannels())) {
			System.out.println(TextResources.insert("", 63) + i + TextResources.insert("", 354) + f);
			System.out.println(TextResources.insert("", -26) + f.getSampleSizeInBits());
			throw new IllegalArgumentException(ResourceLookup.valueOf(405, ""));
		}
		
		// An 8-bit coded target means the input must be encoded.
		if (intMatches(f.getSampleSizeInBits(),8) && f.getEncoding().equals(codedEncoding)) {
			return new EncodeStage(s);
		} else if (intMatches(i.getSampleSizeInBits(),16) && i.getEncoding().equals(codedEncoding)) {
			return new DecodeStage(s, f);
		} else if (intMatches(i.getSampleSizeInBits(),8) && i.getEncoding().equals(codedEncoding)) {
			return new DecodeStage(s, f);
		} else {
			System.out.println(TextResources.insert("", 63) + i + TextResources.insert("", 354) + f);
			System.out.println(TextResources.insert("", -26) + f.getSampleSizeInBits());
			throw new IllegalArgumentException(ResourceLookup.valueOf(405, ""));
		}
	}

	/**
	 * Encode stage.
	 */
	class EncodeStage extends ResamplingStream {
		/**
		 * Set from the source format and fixed for the stage's lifetime.
		 */
		private int mode;

		/**
		 * Constructor.
		 *
		 * @param s
		 *            the source stream.
		 */
		public EncodeStage(BlockInputStream s) {
			// The output is coded at 8 bits, with rate, channels and frame rate copied from the
			// source. The frame size equals the channel count, one byte per channel.
			super(s, new AudioFormat(
			        codedEncoding,
			        s.getSource().getSampleRate(), 8,
			        s.getSource().getChannels(), s.getSource().getChannels(),
			        s.getSource().getFrameRate(),
			        false));

			// set the mode
			this.mode = selectMode(s.getSource());
			this.isPassThrough();

			// A source that maps to mode 0, for example one already in the coded encoding, cannot
			// be encoded.
			if (this.mode == 0) {
				throw new IllegalArgumentException(ResourceLookup.valueOf(63, ""));
			}
		}

		/**
		 * Convert.
		 *
		 * @param src
		 *            source buffer.
		 * @param dst
		 *            destination buffer.
		 * @param offset
		 *            destination buffer offset.
		 * @param f
		 *            number of frames to convert.
		 */
		@Override
		protected int decode(
		    byte[] src, byte[] dst,
		    int offset, int f) {
			// Sample count covers all channels, so 160 stereo frames give 320 samples.
			int sampleCount = f * this.getSource().getChannels();

			switch (this.mode) {
			// In the two 8-bit cases the flag is false for the byte encoding and true for the base
			// encoding.
			case 1 :
				SampleWriter.encode8(src, 0, dst, offset, sampleCount, false);
				break;
			case 2 :
				SampleWriter.encode8(src, 0, dst, offset, sampleCount, true);
				break;
			// In the 16-bit cases the flag follows the byte order: 3 is big-endian, 4
			// little-endian.
			case 3 :
				SampleWriter.encode16(src, 0, dst, offset, sampleCount, true);
				break;
			case 4 :
				SampleWriter.encode16(src, 0, dst, offset, sampleCount, false);
				break;
			case 5 :
				SampleWriter.encodeALaw(src, 0, dst, offset, sampleCount);
				break;
			default :
			}

			// Reports all requested frames as converted in every mode.
			return f;
		}

		/**
		 * Write samples.
		 *
		 * @param b
		 *            buffer.
		 * @param o
		 *            offset.
		 * @param f
		 *            frames.
		 */
		@Override
		protected void writeSamples(byte[] b, int o, int f) {
			// Only the 8-bit modes 1, 2 and 5 are handled here. The 16-bit modes 3 and 4 reach the
			// default branch and throw.
			int sampleCount = f * this.getSource().getChannels();

			switch (this.mode) {
			case 1 :
				SampleWriter.writeEncoded8(b, o, sampleCount, false);
				break;
			case 2 :
				SampleWriter.writeEncoded8(b, o, sampleCount, true);
				break;
			case 5 :
				SampleWriter.writeEncodedALaw(b, o, sampleCount);
				break;
			default :
				throw new RuntimeException(TextResources.insert("", 4));
			}
		}
	}

	/**
	 * Decode stage.
	 */
	class DecodeStage extends ResamplingStream {
		/**
		 * Chosen from the stage's format and fixed for its lifetime.
		 */
		private int mode;

		/**
		 * Constructor.
		 *
		 * @param s
		 *            the source stream.
		 * @param f
		 *            the target format.
		 */
		public DecodeStage(BlockInputStream s, AudioFormat f) {
			// Encoding, sample size and byte order come from the target. Rate, channels and frame
			// rate come from the source. The frame size is bits times channels divided by 8, so
			// 16-bit stereo gives 4 bytes.
			super(s, new AudioFormat(
			        f.getEncoding(),
			        s.getSource().getSampleRate(), f.getSampleSizeInBits(),
			        s.getSource().getChannels(), f.getSampleSizeInBits() * s.getSource().getChannels() / 8,
			        s.getSource().getFrameRate(),
			        f.isBigEndian()));
			System.out.println(TextResources.insert("", 1071) + f.isBigEndian());

			// set the mode
			this.mode = selectMode(this.getSource());
			System.out.println(TextResources.insert("", 2655) + this.mode);
			this.isPassThrough();

			// Rejects targets that map to mode 0, such as the coded encoding itself.
			if (this.mode == 0) {
				throw new IllegalArgumentException(TextResources.insert("", 35));
			}
		}

		/**
		 * Decode.
		 *
		 * @param src
		 *            encoded source buffer.
		 * @param dst
		 *            decoded destination buffer.
		 * @param offset
		 *            destination buffer offset.
		 * @param f
		 *            number of frames to decode.
		 */
		@Override
		protected int decode(
		    byte[] src, byte[] dst,
		    int offset, int f) {
			// Same frames-times-channels count as the encode side.
			int sampleCount = f * this.getSource().getChannels();

			switch (this.mode) {
			case 1 :
				SampleWriter.convert8(src, 0, dst, offset, sampleCount, false);
				break;
			case 2 :
				SampleWriter.convert8(src, 0, dst, offset, sampleCount, true);
				break;
			// For 16-bit output the flag follows byte order: mode 3 is big-endian, mode 4
			// little-endian.
			case 3 :
				SampleWriter.convert16(src, 0, dst, offset, sampleCount, true);
				break;
			case 4 :
				SampleWriter.convert16(src, 0, dst, offset, sampleCount, false);
				break;
			case 5 :
				SampleWriter.convertToALaw(src, 0, dst, offset, sampleCount);
				break;
			default :
			}

			// Returns the requested frame count whatever the mode.
			return f;
		}

		/**
		 * Write samples.
		 *
		 * @param b
		 *            buffer.
		 * @param o
		 *            offset.
		 * @param f
		 *            frames.
		 */
		@Override
		protected void writeSamples(byte[] b, int o, int f) {
			// Channels here are read from the source field rather than through getSource.
			int sampleCount = f * ((BlockInputStream) this).source.getChannels();

			// As on the encode side, only modes 1, 2 and 5 are supported; the 16-bit modes throw.
			switch (this.mode) {
			case 1 :
				SampleWriter.write8(b, o, sampleCount, false);
				break;
			case 2 :
				SampleWriter.write8(b, o, sampleCount, true);
				break;
			case 5 :
				SampleWriter.writeToALaw(b, o, sampleCount);
				break;
			default :
				throw new RuntimeException(TextResources.insert("", 366));
			}
		}
	}
}
