/*
 * Opens, closes and switches the device camera and holds the encoder settings passed in through
 * the Player methods. The most recently constructed view becomes current. Frame rate reaches the
 * camera at once when it is open, otherwise at the next startCamera; level changes are also
 * reported to the ParameterSink listener when one is set.
 */
package com.torvitix.gui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.torvitix.ParameterSink;
import com.torvitix.Player;

/**
 * The local camera, and the controls of its video encoder. The encoder is native
 * and can't be had here: the view keeps the level, frame rate and bitrate it is
 * given, and passes the frame rate on to the camera.
 */
public class VideoEncodeView extends View implements Player {
	/** The encoder of the meeting screen that shows now. */
	public static VideoEncodeView current;
	private Camera camera;
	private int cameraId = 0;
	private ParameterSink listener;
	private int level = LEVEL_MID;
	private int frameRate = 15;
	private long bitrate = 0;

	public VideoEncodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		current = this;
	}

	public int getCameraCount() {
		return Camera.getNumberOfCameras();
	}

	public Camera getCamera() {
		return camera;
	}

	public void startCamera() {
		// Does nothing if a camera is already open or the device has none.
		if (camera != null || getCameraCount() == 0) return;
		camera = Camera.open(cameraId);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewFrameRate(frameRate);
		camera.setParameters(parameters);
		camera.startPreview();
	}

	public void stopCamera() {
		if (camera == null) return;
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void switchCamera() {
		boolean running = camera != null;
		stopCamera();
		// Cycles through the cameras, e.g. with two cameras 0 to 1 to 0; Math.max keeps the
		// modulus at least 1, so with no camera the ID stays 0 instead of dividing by zero.
		cameraId = (cameraId + 1) % Math.max(1, getCameraCount());
		if (running) startCamera();
	}

	public void setListener(ParameterSink listener) {
		this.listener = listener;
	}

	/** The encoder's target bitrate. */
	public void seek(long bitrate) {
		this.bitrate = bitrate;
	}

	/** Sets the encoding level and gives it back. */
	public int getSampleAt(int level) {
		this.level = level;
		if (listener != null) listener.setIntValue(level);
		return level;
	}

	/** The encoder's frame rate. */
	public void setVolume(int frameRate) {
		this.frameRate = frameRate;
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewFrameRate(frameRate);
			camera.setParameters(parameters);
		}
	}

	public void reset() {
		// Frame rate, camera and listener are kept.
		level = LEVEL_MID;
		bitrate = 0;
	}
}
