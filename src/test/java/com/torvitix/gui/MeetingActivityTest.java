/*
 * Opens MeetingActivity with a meeting set as the peer meeting and a connection placed into
 * TorviTix by reflection. It then checks the toolbar state left when the activity's start stops at
 * reading preferences. The DeferredCallState shadow moves phone-state listener registration onto
 * the main looper, so the first state arrives after onCreate.
 */
package com.torvitix.gui;

import static org.junit.Assert.*;

import com.torvitix.Category;
import com.torvitix.MeetingTracker;
import com.torvitix.R;
import com.torvitix.TorviTix;
import com.torvitix.network.PandaConnection;

import edu.taldetor.hep.panda.meeting.Meeting;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeetingActivityTest.DeferredCallState.class)
public class MeetingActivityTest {
	/** Android tells a new phone state listener the state through its looper, after onCreate; Robolectric at once. */
	@Implements(TelephonyManager.class)
	public static class DeferredCallState extends ShadowTelephonyManager {
		@Implementation
		protected void listen(final PhoneStateListener listener, final int flags) {
			// Posting defers the real registration until the main looper next runs.
			// DeferredCallState.super reaches the ShadowTelephonyManager method from inside the
			// Runnable.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					DeferredCallState.super.listen(listener, flags);
				}
			});
		}
	}

	@Test
	public void showsTheMeetingToolbarUntilThePreferencesAreRead() throws Exception {
		TorviTix app = TorviTix.instance;
		if (app.getNetworkThread() == null) {
			try {
				// An initialization that stops with a NullPointerException is accepted here, as in
				// the other tests that share the application.
				app.initServices();
			} catch (NullPointerException noAudioEngine) {
			}
		}
		Meeting meeting = new Meeting(5);
		meeting.title = "Weekly";
		app.setPeerMeeting(new Category(meeting, "Weekly", new MeetingTracker()));
		// the connection TorviTix.connectToHost would have made, were hosts not all refused (TorviTix.java:246)
		Field connection = TorviTix.class.getDeclaredField("pandaConnection");
		connection.setAccessible(true);
		// Gives the activity a connection to find, set into the private field because no host is
		// reached.
		connection.set(app, new PandaConnection(false));
		ActivityController<MeetingActivity> controller = Robolectric.buildActivity(MeetingActivity.class);
		try {
			// setup must end in ClassCastException; returning normally fails the test.
			controller.setup();
			fail("the preferences were read");
		} catch (ClassCastException blankKeys) {
			// MeetingActivity.java:1532 reads as a boolean the int that :1458 put under the same blank key
		}
		// get still returns the activity created before the exception, already recorded as the
		// current instance.
		MeetingActivity activity = controller.get();
		assertSame(activity, MeetingActivity.getInstance());
		assertEquals(View.GONE, activity.findViewById(R.id.raisehand).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.chatList).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.chatSendLayout).getVisibility());
		// Camera and microphone start off, the speakers on, and the microphone meter at vumeter_0.
		assertEquals(R.drawable.camera_off, drawable(activity, R.id.camera));
		assertEquals(R.drawable.microphone_off, drawable(activity, R.id.microphone));
		assertEquals(R.drawable.speakers_on, drawable(activity, R.id.speakers));
		assertEquals(R.drawable.vumeter_0, drawable(activity, R.id.vumetermic));
		assertEquals(R.drawable.torvitix, drawable(activity, R.id.torvitixB));
		// the screen never finished its start, so it is never destroyed: stop the timers it started, which post to later tests
		for (String timer : new String[] {"vuTimer", "clockTimer"}) {
			Field field = MeetingActivity.class.getDeclaredField(timer);
			field.setAccessible(true);
			((Timer) field.get(activity)).cancel();
		}
	}

	private static int drawable(MeetingActivity activity, int view) {
		// Returns the resource id that the view's background was created from, read through its
		// Robolectric shadow.
		return Shadows.shadowOf(activity.findViewById(view).getBackground()).getCreatedFromResId();
	}
}
