/*
 * Round-trips a tone through the Speex encoder and decoder at 8 kHz, and checks that a released
 * preprocessor and a wrongly sized frame are refused with ProtocolException. The tone, samples and
 * snr helpers come from AudioCodecsTest.
 */
package com.torvitix;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Speex through the stand-in for the native binding (Debian's pure-Java Speex); TorviTix needs the host. */
@RunWith(RobolectricTestRunner.class)
public class SpeexTest {
	@Test
	public void aToneComesBackCloseToItselfAfterTheCodecDelay() throws Exception {
		SpeexEncoder encoder = new SpeexEncoder(8000, 16, 1, false);
		encoder.initEncoder(0);
		SpeexDecoder decoder = new SpeexDecoder(8000, 16);
		decoder.initDecoder(0);
		assertEquals(160, encoder.getFrameSize());
		int frames = 25;
		short[] in = AudioCodecsTest.tone(160 * frames, 8000);
		short[] out = new short[in.length];
		byte[] packet = new byte[200];
		byte[] pcm = new byte[320];
		for (int f = 0; f < frames; f++) {
			short[] block = new short[160];
			System.arraycopy(in, f * 160, block, 0, 160);
			encoder.encodeSamples(block);
			// Each 160-sample frame must code to between 1 and 99 bytes.
			int length = encoder.writeFrame(packet);
			assertTrue(length > 0 && length < 100);
			decoder.readBits(packet, length);
			decoder.decode(pcm, false);
			// The decoded bytes are read little-endian.
			System.arraycopy(AudioCodecsTest.samples(pcm, false), 0, out, f * 160, 160);
		}
		double best = -100;
		// The codec delays its output, so every shift from 0 to 199 samples is tried. For each
		// shift, 3800 samples of out starting there are compared with the first 3800 of in,
		// skipping the first 1600 (ten frames), and the best ratio must exceed 10 dB.
		for (int delay = 0; delay < 200; delay++) {
			short[] shifted = new short[in.length - 200];
			System.arraycopy(out, delay, shifted, 0, shifted.length);
			short[] reference = new short[shifted.length];
			System.arraycopy(in, 0, reference, 0, reference.length);
			best = Math.max(best, AudioCodecsTest.snr(reference, shifted, 1600));
		}
		assertTrue(best > 10);
	}

	@Test(expected = ProtocolException.class)
	public void aReleasedPreprocessorRefusesAudio() throws Exception {
		AudioPreprocessor preprocessor = new AudioPreprocessor(160, 8000);
		preprocessor.initialize(0);
		preprocessor.release();
		preprocessor.process(new short[160]);
	}

	@Test(expected = ProtocolException.class)
	public void aFrameOfTheWrongSizeIsRefused() throws Exception {
		SpeexEncoder encoder = new SpeexEncoder(8000, 16, 1, false);
		encoder.initEncoder(0);
		// 100 samples do not make the 160-sample frame the encoder reported.
		encoder.encodeSamples(new short[100]);
	}
}
