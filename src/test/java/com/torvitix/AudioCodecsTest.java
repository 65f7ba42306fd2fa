/*
 * Tests the audio codecs and stream stages by round trips: a 440 Hz tone or fixed samples become
 * 16-bit bytes, pass through GSM, mu-law, A-law, the resampler or the format converter, and are
 * read back. The static helpers are shared, SpeexTest uses them too: tone makes samples, bytes and
 * samples convert to and from either byte order, stream and readAll wrap and drain streams, and
 * snr scores lossy output against its input.
 */
package com.torvitix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class AudioCodecsTest {
	static final AudioFormat PCM_BE = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000F, 16, 1, 2, 8000F, true);
	static final AudioFormat PCM_LE = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000F, 16, 1, 2, 8000F, false);

	/**
	 * Amplitude 8000 stays well below 32767, and at rate 8000 one 440 Hz period is about 18.2
	 * samples.
	 */
	static short[] tone(int count, int rate) {
		short[] s = new short[count];
		for (int i = 0; i < count; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
		return s;
	}

	/**
	 * Big-endian puts the high byte first, so 0x1234 gives 12 34; little-endian gives 34 12.
	 */
	static byte[] bytes(short[] samples, boolean bigEndian) {
		byte[] b = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			b[2 * i + (bigEndian ? 0 : 1)] = (byte) (samples[i] >> 8);
			b[2 * i + (bigEndian ? 1 : 0)] = (byte) samples[i];
		}
		return b;
	}

	static short[] samples(byte[] b, boolean bigEndian) {
		short[] s = new short[b.length / 2];
		for (int i = 0; i < s.length; i++) {
			// Masking the low byte stops sign extension: big-endian 01 80 gives 384, whereas an
			// unmasked 0x80 would widen to 0xFFFFFF80 and the result would be -128.
			s[i] = bigEndian ? (short) ((b[2 * i] << 8) | (b[2 * i + 1] & 0xff)) : (short) ((b[2 * i + 1] << 8) | (b[2 * i] & 0xff));
		}
		return s;
	}

	/** Signal to noise ratio in dB of out against ref, from sample from on. */
	static double snr(short[] ref, short[] out, int from) {
		double signal = 0, noise = 0;
		for (int i = from; i < ref.length; i++) {
			signal += (double) ref[i] * ref[i];
			noise += (double) (out[i] - ref[i]) * (out[i] - ref[i]);
		}
		// Zero noise gives an infinite ratio that passes any threshold; if from reaches
		// ref.length, both sums are zero and the resulting NaN fails every comparison.
		return 10 * Math.log10(signal / noise);
	}

	static byte[] readAll(BlockInputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[320];
		// Stops at the first read that returns zero or less; 320 bytes hold 160 samples.
		for (int n; (n = in.read(buffer, 0, buffer.length)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static BlockInputStream stream(byte[] data, AudioFormat format) {
		return new BlockInputStream(new ByteArrayInputStream(data), format, -1);
	}

	@Test
	public void gsmToneDecodesCloseToItself() throws Exception {
		GsmEncoder encoder = new GsmEncoder();
		GsmDecoder decoder = new GsmDecoder();
		short[] in = tone(160 * 20, 8000);
		byte[] frame = new byte[33];
		byte[] out = new byte[in.length * 2];
		for (int f = 0; f < 20; f++) {
			short[] block = new short[160];
			System.arraycopy(in, f * 160, block, 0, 160);
			encoder.encode(block, frame);
			// The high four bits of every frame's first byte must be 0xD, the frame's signature.
			assertEquals(0xD, (frame[0] >> 4) & 0xF);
			// the fifth frame as the GSM 06.10 reference encoder (Debian's toast -l) makes it from the same tone
			if (f == 4) assertEquals("d235ec6de36bc0b4e5893b596d80a9f2266ad16fc0eacb7646e36d00dcc99ac4a5", Hex.encodeHexString(frame));
			decoder.decodeFrames(frame, 0, out, f * 320, false);
		}
		// Skips the first 800 samples, five frames, while the codec settles; out is read
		// little-endian.
		assertTrue(snr(in, samples(out, false), 800) > 15);
	}

	/** Full-scale input: frames whose largest sample is negative, then a weighting filter that saturates. */
	@Test
	public void gsmEncodesFullScaleInputAsTheReferenceEncoder() {
		GsmEncoder encoder = new GsmEncoder();
		java.util.Random random = new java.util.Random(1);
		short[] block = new short[160];
		byte[] frame = new byte[33];
		for (int f = 0; f < 10; f++) {
			// Frames 0 to 4 spread over the full range, e.g. f=0, i=1 gives 7919 - 32768 = -24849.
			// Frames 5 to 9 are random extremes from seed 1, so every run encodes the same input.
			for (int i = 0; i < 160; i++) block[i] = (short) (f < 5 ? ((f * 160 + i) * 7919 % 65536) - 32768 : random.nextBoolean() ? 32767 : -32768);
			encoder.encode(block, frame);
			if (f == 4) assertEquals("d8e3c432fbe992eaecd27b75751856d2f63713b7b5b0fa8db4f375926b26b23ead", Hex.encodeHexString(frame));
			if (f == 9) assertEquals("dae4d36d5be0bf8f181af08bbcde882d685729e8bff780fb6eda62dfddd7c934fc", Hex.encodeHexString(frame));
		}
	}

	@Test(expected = ProtocolException.class)
	public void gsmDecoderRefusesAFrameWithoutItsSignature() throws Exception {
		// An all-zero frame lacks the signature and must be refused.
		new GsmDecoder().decodeFrames(new byte[33], 0, new byte[320], 0, false);
	}

	@Test
	public void muLawStreamsRoundTripIntoEitherByteOrder() throws Exception {
		short[] in = tone(1600, 8000);
		PcmCodec codec = new PcmCodec();
		AudioFormat muLaw = new AudioFormat(PcmCodec.codedEncoding, 8000F, 8, 1, 1, 8000F, false);
		byte[] coded = readAll(codec.convert(muLaw, stream(bytes(in, true), PCM_BE)));
		// Mu-law takes one byte per sample, so 1600 samples give 1600 bytes.
		assertEquals(in.length, coded.length);
		assertTrue(snr(in, samples(readAll(codec.convert(PCM_LE, stream(coded, muLaw))), false), 0) > 30);
		assertTrue(snr(in, samples(readAll(codec.convert(PCM_BE, stream(coded, muLaw))), true), 0) > 30);
		// a silent sample is the byte 0xFF, which a single-byte read gives as 255, not as the end
		assertEquals(0xff, codec.convert(muLaw, stream(new byte[2], PCM_BE)).read());
	}

	@Test
	public void aLawStreamsRoundTrip() throws Exception {
		short[] in = tone(1600, 8000);
		ALawCodec codec = new ALawCodec();
		AudioFormat aLaw = new AudioFormat(ALawCodec.alaw, 8000F, 8, 1, 1, 8000F, true);
		byte[] coded = readAll(codec.convert(aLaw, stream(bytes(in, false), PCM_LE)));
		assertEquals(in.length, coded.length);
		assertTrue(snr(in, samples(readAll(codec.convert(PCM_LE, stream(coded, aLaw))), false), 0) > 30);
	}

	@Test(timeout = 10000)
	public void closingARingBufferReleasesItsBlockedReader() throws Exception {
		// The first read returns the two written bytes at once. The second blocks until the thread
		// closes the ring after 200 ms and must then report the end as -1, and the timeout catches
		// a reader that is left waiting.
		final RingBuffer ring = new RingBuffer(16, true, false, null);
		ring.write(new byte[2]);
		new Thread() {
			public void run() {
				try { Thread.sleep(200); } catch (InterruptedException e) { }
				ring.close();
			}
		}.start();
		assertEquals(2, ring.read(new byte[4]));
		assertEquals(-1, ring.read(new byte[4]));
	}

	/** The resampler reads one block of silence ahead of its input: a one-sample delay. */
	@Test(timeout = 10000)
	public void resamplingInterpolatesAndEndsWithItsInput() throws Exception {
		short[] in = {0, 100, 200, 300, 400, 500, 600, 700};
		AudioFormat rate16k = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000F, 16, 1, 2, 16000F, true);
		// With the leading silent sample the input is 0,0,100,...,700. Upsampling yields each
		// sample followed by its midpoint with the next: 0,0 then 0,50, 100,150 and so on, ending
		// at 650 after 16 samples.
		short[] up = samples(readAll(new AudioDecoderStream(rate16k, stream(bytes(in, true), PCM_BE))), true);
		assertArrayEquals(new short[] {0, 0, 0, 50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650}, up);
		// The same bytes labelled as 16 kHz keep every other sample of that delayed sequence:
		// indices 0, 2, 4 and 6 give 0, 100, 300 and 500.
		short[] down = samples(readAll(new AudioDecoderStream(PCM_BE, stream(bytes(in, true), rate16k))), true);
		assertArrayEquals(new short[] {0, 100, 300, 500}, down);
	}

	@Test
	public void formatConverterMixesStereoToMonoAndSwapsByteOrder() throws Exception {
		AudioFormat stereoLE = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000F, 16, 2, 4, 8000F, false);
		short[] in = {1000, 2000, -300, -100};
		short[] mono = samples(readAll(new FormatConverter().convert(PCM_BE, stream(bytes(in, false), stereoLE))), true);
		assertEquals(2, mono.length);
		// The two channels are summed, not averaged: 1000 + 2000 gives 3000, and -300 + -100 gives
		// -400, within one.
		assertEquals(3000, mono[0], 1);
		assertEquals(-400, mono[1], 1);
		try {
			new FormatConverter().convert(new AudioFormat(AudioFormat.Encoding.ULAW, 8000F, 8, 1, 1, 8000F, false), stream(new byte[2], PCM_BE));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
