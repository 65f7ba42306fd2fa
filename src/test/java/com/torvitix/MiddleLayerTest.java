/*
 * Robolectric tests of the layer between the network and the screens. ActivityHub fans presence,
 * session and meeting updates out to listeners, lists and managers, while MeetingTracker and
 * MeetingStatus classify meetings by time. Several tests touch the TorviTix singleton, so they
 * restore what they change, and they share startServices so that services are initialized once.
 */
package com.torvitix;

import static org.junit.Assert.*;

import android.hardware.Camera;

import com.torvitix.gui.VideoEncodeView;

import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.im.Buddies;
import edu.taldetor.hep.panda.im.Communities;
import edu.taldetor.hep.panda.im.IMPresenceMob;
import edu.taldetor.hep.panda.im.SubscribedCommunities;
import edu.taldetor.hep.panda.meeting.Meeting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MiddleLayerTest {
	static IMPresenceMob presence(int userID, int meetingID) {
		UserMobile user = new UserMobile();
		user.userID = userID;
		IMPresenceMob p = new IMPresenceMob(user);
		p.meetingID = meetingID;
		return p;
	}

	/** Records what the hub tells a screen. */
	static class View implements PresenceView, SessionListener {
		/**
		 * Each callback appends a short tag, so one list keeps both the events and their order.
		 */
		final List<String> events = new ArrayList<String>();
		public void onPresenceAdded(IMPresenceMob p) { events.add("added " + p.user.userID); }
		public void onPresenceRemoved(IMPresenceMob p) { events.add("removed " + p.user.userID); }
		public void onPresenceChanged(IMPresenceMob p) { events.add("changed " + p.user.userID); }
		public void onConnected(boolean success, String message) {}
		public void onLogin(boolean success, String message) {}
		public void onError(int errorCode) {}
		public void onMeeting(Meeting meeting) { events.add("meeting " + (meeting == null ? 0 : meeting.ID)); }
		public void onInfo(String msg) {}
		public void onStatus(String status) {}
		public void onUpdate(Category category) { events.add("update " + category.getId() + " " + category.getMeeting().title); }
	}

	@Test
	public void presencesAndMeetingsFanOutToTheirListeners() {
		BuddyPresenceList buddies = new BuddyPresenceList();
		ChatManager sessions = new ChatManager(new MeetingTracker());
		View view = new View();
		ActivityHub.registerPresenceListener(view);
		ActivityHub.addSessionListener(view);
		// Only user 7 is a buddy. The test never registers buddies, yet it must ignore user 8 and
		// keep one entry for 7, updated to meeting 3.
		ActivityHub.updateBuddies(new Buddies(new int[] {7}));
		ActivityHub.updatePresence(presence(7, 0));
		ActivityHub.updatePresence(presence(8, 0));
		ActivityHub.updatePresence(presence(7, 3));
		assertEquals(1, buddies.getPresentMobs().size());
		assertEquals(3, ((IMPresenceMob) buddies.getPresentMobs().get(0)).meetingID);
		Meeting meeting = new Meeting(41);
		meeting.title = "old";
		// Requesting a session for meeting 41 reports its current title, and the later update
		// under the same ID reports the new one. Meeting 42 was never requested and adds no
		// update.
		sessions.requestSession(meeting);
		Meeting renamed = new Meeting(41);
		renamed.title = "new";
		ActivityHub.updateMeeting(renamed);
		ActivityHub.updateMeeting(new Meeting(42));
		ActivityHub.setMeeting(renamed);
		// Listeners are removed before the list is read, so later hub traffic cannot add to it.
		ActivityHub.unregisterPresenceListener(view);
		ActivityHub.removeSessionListener(view);
		List<String> changes = new ArrayList<String>(view.events);
		// Splits the events: view.events loses every "changed 7" and changes keeps only those
		// entries. The test therefore needs at least one change for user 7 without pinning how
		// many there are or where they fall.
		view.events.removeAll(java.util.Collections.singleton("changed 7"));
		changes.removeAll(view.events);
		assertFalse(changes.isEmpty());
		assertEquals(java.util.Arrays.asList("added 7", "added 8", "added 7", "update 41 old", "update 41 new", "meeting 41", "meeting 41"), view.events);
	}

	/** As at sign in; the services end at the audio engine (VoiceController.java:89, a blank property name). */
	static void startServices() {
		// Returns at once when the network thread exists, so services are initialized only once
		// for the shared application.
		if (TorviTix.instance.getNetworkThread() != null) return;
		try {
			TorviTix.instance.initServices();
		} catch (NullPointerException noAudioEngine) {
		}
	}

	@Test
	public void communitiesAreNamedFromTheirRows() {
		startServices();
		CommunityManager manager = new CommunityManager();
		Communities communities = new Communities();
		communities.communites = new String[] {"130Lab", "250Choir"};
		ActivityHub.updateCommunities(communities);
		SubscribedCommunities subscribed = new SubscribedCommunities(11);
		subscribed.addCommunity(5, false);
		subscribed.addCommunity(3, false);
		subscribed.addCommunity(5, false);
		ActivityHub.updateSubscribedCommunities(subscribed);
		// The duplicate 5 is kept once, and the order of first addition stays: 5, then 3.
		assertArrayEquals(new int[] {5, 3}, subscribed.getCommunities());
		// Community 5 takes the second row's name without its leading digits, "Choir", and number
		// 2; ID 4 matches nothing and gives null.
		assertEquals("Choir", manager.findCommunityName(5));
		assertEquals(2, manager.findCommunityNumber(5));
		assertNull(manager.findCommunityName(4));
	}

	@Test
	public void meetingsAreTrackedOnTheServersClock() {
		long now = System.currentTimeMillis();
		// statusFor judges against the device clock: a meeting that ended a minute ago is ENDED,
		// one two hours off is LATER, one starting within a minute is STARTING_SOON, and one under
		// way is NONE.
		assertEquals(MeetingStatus.STATE_ENDED, MeetingStatus.statusFor(new Date(now - 7200000), new Date(now - 60000)));
		assertEquals(MeetingStatus.STATE_LATER, MeetingStatus.statusFor(new Date(now + 7200000), new Date(now + 9000000)));
		assertEquals(MeetingStatus.STATE_STARTING_SOON, MeetingStatus.statusFor(new Date(now + 60000), new Date(now + 3600000)));
		assertEquals(MeetingStatus.STATE_NONE, MeetingStatus.statusFor(new Date(now - 60000), new Date(now + 3600000)));
		Date start = new Date(now - 60000), end = new Date(now + 1800000);
		// categorizeDates judges against the server time set on TorviTix instead. The same dates
		// give MODE_OFF while the server says now and MODE_ON an hour later, and against that
		// later time a start one hour ahead is MODE_AUTO and one a minute ahead is MODE_MANUAL.
		TorviTix.instance.setServerTime(new Date(now));
		assertEquals(Category.MODE_OFF, MeetingTracker.categorizeDates(start, end));
		TorviTix.instance.setServerTime(new Date(now + 3600000));
		assertEquals(Category.MODE_ON, MeetingTracker.categorizeDates(start, end));
		assertEquals(Category.MODE_AUTO, MeetingTracker.categorizeDates(new Date(now + 7200000), new Date(now + 9000000)));
		assertEquals(Category.MODE_MANUAL, MeetingTracker.categorizeDates(new Date(now + 3660000), new Date(now + 9000000)));
		// Restores the server time on the shared singleton for later tests.
		TorviTix.instance.setServerTime(new Date());
	}

	@Test
	public void recentMeetingsKeepOneEntryALabelAndFewWhenFull() {
		RecentCache cache = new RecentCache();
		for (int i = 1; i <= 10; i++) cache.addEntry(new LabeledPair("m" + i, "Meeting " + i), RuntimeEnvironment.getApplication());
		// Re-adding key m3 with a new label replaces its entry and moves it to the front, so there
		// are still ten entries.
		cache.addEntry(new LabeledPair("m3", "Moved"), RuntimeEnvironment.getApplication());
		assertEquals(10, cache.getLabels().length);
		assertEquals("m3Moved", cache.getLabels()[0].toString());
		// An eleventh key added to a full cache leaves three entries, newest first.
		cache.addEntry(new LabeledPair("m11", "Meeting 11"), RuntimeEnvironment.getApplication());
		assertEquals(3, cache.getLabels().length);
		assertEquals("m11Meeting 11", cache.getLabels()[0].toString());
	}

	@Test
	public void congestionLowersTheVideoFrameRate() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Registers camera 0 so that startCamera finds a camera under Robolectric.
		ShadowCamera.addCameraInfo(0, info);
		VideoEncodeView encoder = new VideoEncodeView(RuntimeEnvironment.getApplication(), null);
		encoder.startCamera();
		BitrateController controller = new BitrateController(new NetworkThread(), new Meeting(5));
		// The target bitrate sets the preview to 12 frames per second, and a sample of 50000 then
		// lowers it to 5.
		controller.setTargetBitrate(-10L, true);
		assertEquals(12, encoder.getCamera().getParameters().getPreviewFrameRate());
		controller.onSample(50000);
		assertEquals(5, encoder.getCamera().getParameters().getPreviewFrameRate());
	}
}
