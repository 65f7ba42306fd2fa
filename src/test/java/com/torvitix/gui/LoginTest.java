/*
 * Starts Login under Robolectric with a chosen intent and checks the screen: sign-in fields
 * hidden, logo and version shown, a dialog up, and back asking before exit.
 */
package com.torvitix.gui;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.torvitix.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start screen. Without a link, and with any link while the strings it checks links
 * against are hidden (blank, Login.parseLink), it reports a link error and hides sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private ActivityController<Login> controller;

	/**
	 * setup runs create, start and resume, and idling the main looper lets posted dialogs appear.
	 * The controller is kept so that close can tear the activity down.
	 */
	private Login start(Intent intent) {
		controller = Robolectric.buildActivity(Login.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	@After
	public void close() {
		// Every test must call start first, because close uses the controller that start leaves.
		controller.pause().stop().destroy();
	}

	private static void assertSignInHidden(Login login) {
		for (int id : new int[] {R.id.username_edit, R.id.password_edit, R.id.signin, R.id.exit, R.id.autologin, R.id.back}) {
			assertEquals(View.GONE, login.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, login.findViewById(R.id.logotext).getVisibility());
		assertEquals("1.0", ((android.widget.TextView) login.findViewById(R.id.versionview)).getText().toString());
	}

	@Test
	public void startsOnTheLinkErrorWithoutALink() {
		Login login = start(new Intent(Intent.ACTION_MAIN));
		assertSignInHidden(login);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aMeetingLinkIsReadAndRefused() {
		// The meeting link is read and still refused, which leaves the same screen as having no
		// link.
		Login login = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.invalid/join#00000005-0000-0000-0000-000000000000")));
		assertSignInHidden(login);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backAsksBeforeExiting() {
		Login login = start(new Intent(Intent.ACTION_MAIN));
		// A release of the back key, not a press, opens the exit dialog.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		// The negative button must dismiss the dialog and keep the activity, which must not be
		// finishing.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(exit.isShowing());
		assertFalse(login.isFinishing());
	}
}
