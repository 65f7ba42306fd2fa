/*
 * Runs a named looper thread and lends out one Handler on it, created on first request. getHandler
 * needs the thread started first, since HandlerThread has no looper before that.
 */
package com.torvitix.gui;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The thread that the received video frames are handed to. The video decoder is
 * native and can't be had, so the frames it is given are dropped.
 */
public class VideoDecodeThread extends HandlerThread {
	private Handler handler;

	public VideoDecodeThread() {
		super("VideoDecodeThread");
	}

	public synchronized Handler getHandler() {
		if (handler == null) handler = new Handler(getLooper());
		return handler;
	}
}
