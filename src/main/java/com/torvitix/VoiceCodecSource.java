package com.torvitix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This is a BaseFilter that converts audio between 33-byte GSM frames and
 * blocks of 160 16-bit PCM samples (320 bytes).
 * <p/>
 * The DecodingStream class reads 320 bytes of PCM data from the given
 * BlockInputStream, encodes them into one 33-byte frame and pushes that frame
 * onto its queue. When the input ends early or fails, the queue is finished.
 * 
 * .....
 * 
 * The DataStream class reads 33-byte frames from the given BlockInputStream,
 * decodes each into 320 bytes of PCM data and pushes that onto its queue.
 * When reading or decoding fails, the queue is finished.
 * 
 * ....
 * 
 * The VoiceCodecSource class picks the supported format compatible with the
 * requested codec format and wraps the given BlockInputStream in either a
 * DataStream or a DecodingStream, depending on that format's encoding.
 */
public class VoiceCodecSource extends BaseFilter {
	
	/** The Constant formats. */
	private static final AudioFormat[] formats = new AudioFormat[] {
		new AudioFormat(CodecResolver.getOrCreate(R.insert("", 42)), // format
																// name
				8000, // sample rate
				-1, // bits per sample
				1, // channels
				33, // frame size
				50.0f, // frame rate
				false),
		new AudioFormat(CodecResolver.getOrCreate(R.insert("", 75)), // format
																// name
				8000, // sample rate
				-1, // bits per sample
				1, // channels
				33, // frame size
				50.0f, // frame rate
				true),
		new AudioFormat(
				CodecResolver.getOrCreate(R.insert("", 188)), // format
																	// name
				8000.0f, // sample rate
				16, // bits per sample
				1, // channels
				2, // frame size
				8000, // frame rate
				false),
		new AudioFormat(
				CodecResolver.getOrCreate(ResourceLookup.valueOf(2091,
						"")), // format
																// name
				8000.0f, // sample rate
				16, // bits per sample
				1, // channels
				2, // frame size
				8000, // frame rate
				true),
	};
	
	/** The supported formats. */
	private static final AudioFormat[] supportedFormats = formats;

	/**
	 * Instantiates a new voice codec source.
	 */
	public VoiceCodecSource() {
		super(Arrays.asList(formats), Arrays.asList(supportedFormats));
		if (DebugUtil.propertyFlagF2) {
			DebugUtil.log(R.insert("", 246));
		}
		if (DebugUtil.propertyFlagF2) {
			DebugUtil.log(R.insert("", 689));
		}
	}

	/**
	 * Returns the first supported format compatible with the given codec
	 * format.
	 *
	 * @param codecFormat the requested codec format
	 * @param sourceFormat the format of the source
	 * @return the compatible format
	 */
	protected AudioFormat findCodec(AudioFormat codecFormat,
			AudioFormat sourceFormat) {
		for (Iterator i = getFormats().iterator(); i.hasNext();) {
			AudioFormat format = (AudioFormat) i.next();
			if (FormatMatcher.compatible(codecFormat, format)) {
				return format;
			}
		}
		throw new IllegalArgumentException(ResourceLookup.valueOf(302, ""));
	}

	/* (non-Javadoc)
	 * @see com.torvitix.BaseFilter#convert(com.torvitix.AudioFormat, com.torvitix.BlockInputStream)
	 */
	@Override
	public BlockInputStream convert(AudioFormat codecFormat,
			BlockInputStream input) {
		if (DebugUtil.propertyFlagF2) {
			DebugUtil.log(R.insert("", 1));
		}

		if (DebugUtil.propertyFlagF2) {
			DebugUtil.log(ResourceLookup.valueOf(779, ""));
		}
		if (DebugUtil.propertyFlagF2) {
			DebugUtil.log(R.insert("", 132));
		}
		if (DebugUtil.propertyFlagF2) {
			DebugUtil
					.log(R.insert("", 5) + input.getSource());
		}
		if (DebugUtil.propertyFlagF2) {
			DebugUtil.log(R.insert("", 58) + codecFormat);
		}

		AudioFormat format = findCodec(codecFormat, input.getSource());

		if (supports(format, input.getSource())) {
			QueuedInputStream impl;
			if (format.getEncoding().equals(
					CodecResolver.getOrCreate(ResourceLookup.valueOf(
							178, "")))) {
				if (DebugUtil.propertyFlagF2) {
					DebugUtil.log(R.insert("", 204));
				}
				if (DebugUtil.propertyFlagF2) {
					DebugUtil.log(ResourceLookup.valueOf(100, ""));
				}
				impl = new DataStream(format, input);
			} else {
				if (DebugUtil.propertyFlagF2) {
					DebugUtil.log(ResourceLookup.valueOf(230, ""));
				}
				if (DebugUtil.propertyFlagF2) {
					DebugUtil.log(ResourceLookup.valueOf(-83, ""));
				}
				impl = new DecodingStream(format, input);
			}
			return impl;
		} else {
			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(ResourceLookup.valueOf(-25, ""));
			}
			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(ResourceLookup.valueOf(135, ""));
			}
			throw new IllegalArgumentException(R.insert("",
					250));
		}
	}

	/**
	 * Encodes blocks of 160 PCM samples into 33-byte frames.
	 */
	public static class DecodingStream extends QueuedInputStream {
		
		/** The input. */
		private BlockInputStream input;

		/** The encoder. */
		private GsmEncoder encoder;

		/** The pcm bytes. */
		private byte[] pcmBytes;

		/** The samples. */
		private short[] samples;

		/** The frame. */
		private byte[] frame;

		/**
		 * Instantiates a new decoding stream.
		 *
		 * @param format the format
		 * @param input the input
		 */
		public DecodingStream(AudioFormat format, BlockInputStream input) {
			super(format, input.getLimit() != -1 ? input.getLimit() / 160
					: -1);

			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(ResourceLookup.valueOf(246, ""));
			}

			this.input = input;

			encoder = new GsmEncoder();

			pcmBytes = new byte[320];
			samples = new short[160];
			frame = new byte[33];



			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(R.insert("", 391));
			}
		}

		/**
		 * Big endian.
		 *
		 * @return true, if the input's samples are big-endian
		 */
		private final boolean bigEndian() {
			return input.getSource().isBigEndian();
		}

		/* (non-Javadoc)
		 * @see com.torvitix.QueuedInputStream#fill()
		 */
		@Override
		public void onUnderflow() {
			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(ResourceLookup.valueOf(214, ""));
			}

			try {
				int bytesRead = input.read(pcmBytes);
				if (bytesRead != pcmBytes.length) {
					if (DebugUtil.propertyFlagF2) {
						DebugUtil
								.log(ResourceLookup.valueOf(192, "")
										+ bytesRead + "");
					}

					getQueue().close();

					return;
				}
			} catch (IOException ex) {
				if (DebugUtil.propertyFlagK) {
					DebugUtil.logException(ex);
				}

				getQueue().close();

				if (DebugUtil.propertyFlagF2) {
					DebugUtil.log("");
				}

				return;
			}

			for (int i = 0; i < 160; i++) {
				samples[i] = SampleWriter.toSample(pcmBytes, i << 1,
						bigEndian());
			}

			encoder.encode(samples, frame);

			getQueue().write(frame);

			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(ResourceLookup.valueOf(129, ""));
			}

			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(ResourceLookup.valueOf(143, ""));
			}
		}

		/* (non-Javadoc)
		 * @see com.torvitix.QueuedInputStream#close()
		 */
		@Override
		public void close() throws IOException {
			super.close();
			input.close();
		}
	}

	/**
	 * Decodes 33-byte frames into blocks of 320 PCM bytes.
	 */
	public static class DataStream extends QueuedInputStream {
		
		/** The stream. */
		private DataInputStream stream;

		/** The decoder. */
		private GsmDecoder decoder;

		/** The frame. */
		private byte[] frame;

		/** The pcm bytes. */
		private byte[] pcmBytes;

		/**
		 * Instantiates a new data stream.
		 *
		 * @param format the format
		 * @param input the input
		 */
		public DataStream(AudioFormat format, BlockInputStream input) {
			super(format, input.getLimit() != -1 ? input.getLimit() * 160
					: -1);

			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(ResourceLookup.valueOf(182, ""));
			}

			this.stream = new DataInputStream(input);

			this.decoder = new GsmDecoder();

			frame = new byte[33];
			pcmBytes = new byte[320];



			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(ResourceLookup.valueOf(561, ""));
			}
		}

		/**
		 * Big endian.
		 *
		 * @return true, if the source's samples are big-endian
		 */
		private final boolean bigEndian() {
			return getSource().isBigEndian();
		}

		/* (non-Javadoc)
		 * @see com.torvitix.QueuedInputStream#fill()
		 */
		@Override
		public void onUnderflow() {
			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(R.insert("", 2));
			}

			try {
				stream.readFully(frame);
			} catch (IOException ex) {
				if (DebugUtil.propertyFlagK) {
					DebugUtil.logException(ex);
				}

				getQueue().close();
				return;
			}

			try {
				decoder.decodeFrames(frame, 0, pcmBytes, 0, bigEndian());
			} catch (ProtocolException ex) {
				if (DebugUtil.propertyFlagK) {
					DebugUtil.logException(ex);
				}

				getQueue().close();
				return;
			}

			getQueue().write(pcmBytes);

			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(R.insert("", 245));
			}

			if (DebugUtil.propertyFlagF2) {
				DebugUtil.log(R.insert("", 206));
			}
		}

		/* (non-Javadoc)
		 * @see com.torvitix.QueuedInputStream#close()
		 */
		@Override
		public void close() throws IOException {
			super.close();
			stream.close();
		}
	}
}
