/*
 * Runs as a single JUnit test. The link and shot system properties choose the intent and the
 * output, the main looper is idled so that dialogs posted at start are showing before the tree is
 * walked, and print recurses depth-first through each ViewGroup.
 */
package com.torvitix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would: the launcher activity of the manifest under the
 * TorviTix application, given -Dlink=URI as a VIEW intent. It prints each visible view
 * of the screen and of a dialog over it (id, class, text) and with -Dshot=FILE writes a PNG of it.
 *
 *   mvn test -Dtest=Start [-Dlink=URI] [-Dshot=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		String link = System.getProperty("link");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// A link replaces the launcher intent with a VIEW intent carrying the parsed URI.
		if (link != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		Activity activity = Robolectric.buildActivity(com.torvitix.gui.Login.class, intent).setup().get();
		// Work the screen posts while starting, such as its dialogs, runs only once the main
		// looper is idled.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		print(root, "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that has already been dismissed is neither printed nor drawn.
		View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
		if (top != null) {
			System.out.println("dialog:");
			print(top, "");
		}
		String shot = System.getProperty("shot");
		if (shot != null) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			root.draw(canvas);
			if (top != null) {
				// Centres the dialog over the screen: a 480 by 800 root and a 400 by 300 dialog
				// shift it by 40 and 250. Native graphics mode is what makes draw produce real
				// pixels.
				canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
				top.draw(canvas);
			}
			try (FileOutputStream out = new FileOutputStream(shot)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	private static void print(View view, String indent) {
		// A hidden view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		// A view without an id prints an empty name before its class.
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
