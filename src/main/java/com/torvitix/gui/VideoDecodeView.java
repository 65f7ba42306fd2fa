/*
 * Draws the no-video picture centred at its natural size, and shows or hides itself as the screen
 * resumes or pauses.
 */
package com.torvitix.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torvitix.R;

/**
 * Where the received video shows. The video decoder and its renderer are native
 * and can't be had here, so the view shows the no-video picture.
 */
public class VideoDecodeView extends View {
	private final Drawable noVideo;
	private float zoom = 1.0f;

	public VideoDecodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		noVideo = context.getResources().getDrawable(R.drawable.novideo);
	}

	public float getZoom() {
		return zoom;
	}

	/** The renderer would resume and pause with the screen. */
	public void onResume() {
		setVisibility(VISIBLE);
	}

	public void onPause() {
		setVisibility(INVISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = noVideo.getIntrinsicWidth(), h = noVideo.getIntrinsicHeight();
		// Centres the picture: in a 400x300 view a 100x80 picture gets left 150 and top 110; if
		// the picture is larger than the view the offsets go negative and it overflows evenly on
		// both sides.
		int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
		noVideo.setBounds(left, top, left + w, top + h);
		noVideo.draw(canvas);
	}
}
