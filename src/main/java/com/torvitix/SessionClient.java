/*
 * open builds a streaming AudioTrack for the mixer's rate and channels and starts a worker that
 * loops until close clears running. Each pass reads up to 640 bytes from the mixer, writes them to
 * the track, sets the controller's level, and passes the same bytes to the current capture
 * encoder.
 */
package com.torvitix;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;

/**
 * Plays the mixer's stream through an AudioTrack, meters the speaker level, and
 * hands what it plays to the capture side as the echo reference.
 */
public class SessionClient implements Runnable {
	public Thread worker;
	private final VoiceController controller;
	private final AudioMixer mixer;
	private AudioTrack track;
	private volatile boolean running;

	public SessionClient(VoiceController controller, AudioMixer mixer, String lastError) {
		this.controller = controller;
		this.mixer = mixer;
	}

	public boolean open(String lastError) {
		com.torvitix.AudioFormat format = mixer.getStream().getSource();
		int rate = (int) format.getSampleRate();
		// Only exactly two channels give a stereo track; any other count plays as mono.
		int channels = format.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int size = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, channels, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(size, 640) * 2, AudioTrack.MODE_STREAM);
		track.play();
		running = true;
		worker = new Thread(this, "SessionClient");
		worker.start();
		return true;
	}

	public void run() {
		byte[] buffer = new byte[640];
		while (running) {
			int length;
			try {
				length = mixer.getStream().read(buffer, 0, buffer.length);
			} catch (IOException e) {
				// A read error counts as silence rather than ending the thread.
				length = 0;
			}
			if (length <= 0) {
				controller.setLevel(0);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt during the idle wait ends the worker.
					return;
				}
				continue;
			}
			track.write(buffer, 0, length);
			int peak = 0;
			// Samples are read as little-endian here, and peak >> 8 gives the same 0..128 scale as
			// LevelMeter.
			for (int i = 0; i + 1 < length; i += 2) peak = Math.max(peak, Math.abs((buffer[i + 1] << 8) | (buffer[i] & 0xff)));
			controller.setLevel(peak >> 8);
			AudioCaptureThread capture = controller.streamSession;
			if (capture != null && capture.encoder != null) {
				capture.encoder.readOutput(buffer, 0, length);
				capture.encoder.enqueueIncoming(new AudioPacket(buffer, length, System.currentTimeMillis()));
			}
		}
	}

	public void restart() {
		close();
		open(null);
	}

	public void close() {
		running = false;
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}

	public void terminate() throws InterruptedException {
		close();
		if (worker != null) worker.join();
	}
}
