/*
 * Tests PandaConnection against PandaStandIn, a server run inside the test on the port it reports,
 * and against a raw socket. setUp adds users ann and bob and meeting 5, points Login.serverPort at
 * the server, makes sure the shared app's services exist and puts a fresh connection into
 * TorviTix's private pandaConnection field; tearDown undoes these. Peer plays a second client, and
 * await and Peer.next poll with a ten-second limit, so a missing message fails the test instead of
 * hanging it.
 */
package com.torvitix.network;

import static org.junit.Assert.*;

import com.torvitix.ActivityHub;
import com.torvitix.Category;
import com.torvitix.PresenceView;
import com.torvitix.Hasher;
import com.torvitix.IMChatMobile;
import com.torvitix.MediaHost;
import com.torvitix.MeetingListener;
import com.torvitix.MeetingTracker;
import com.torvitix.MeetingStatus;
import com.torvitix.StatusListener;
import com.torvitix.TorviTix;
import com.torvitix.gui.Login;

import edu.taldetor.hep.panda.LoginMobile;
import edu.taldetor.hep.panda.PandaStandIn;
import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.im.IMChatSealed;
import edu.taldetor.hep.panda.im.IMPresenceMob;
import edu.taldetor.hep.panda.media.MediaPacket;
import edu.taldetor.hep.panda.meeting.Meeting;
import edu.taldetor.hep.panda.meeting.MeetingRequest;
import edu.taldetor.hep.panda.proxy.ProxyAlive;

import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The client's side of the server protocol, driven against the stand-in server. The app
 * itself never reaches a server: TorviTix.isIgnoredHost refuses every host while its
 * hidden prefix is blank (TorviTix.java:246), so the tests connect a PandaConnection and
 * hand it to the app as TorviTix.connectToHost does past that check.
 */
@RunWith(RobolectricTestRunner.class)
public class PandaConnectionTest {
	private PandaStandIn server;
	private PandaConnection connection;
	private TorviTix app;

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to ten seconds; once the time is up, the next false condition
		// fails the assertion.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Another user's client, speaking the protocol over its own socket. */
	static class Peer {
		final Socket socket;
		final ObjectOutputStream out;
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

		Peer(int port, String login, String password) throws Exception {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			// The output stream is made first because its constructor writes the stream header,
			// while the ObjectInputStream constructor blocks until the other side's header
			// arrives. In the opposite order, both sides could wait on each other.
			out = new ObjectOutputStream(socket.getOutputStream());
			final ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			Thread reader = new Thread() {
				public void run() {
					// Queues every object until any exception, such as the socket closing; the
					// daemon flag lets the JVM exit while the thread is still blocked.
					try {
						while (true) received.add(in.readObject());
					} catch (Exception closed) {
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			LoginMobile request = new LoginMobile();
			request.login = login;
			// Hashes login and password together, as signIn does for ann.
			request.pwd = Hasher.hash(login + password);
			send(request);
		}

		void send(Object o) throws Exception {
			out.writeObject(o);
			out.flush();
			// reset clears the stream's record of objects already written. Without it, sending the
			// same object again would send only a back reference, and the peer would see the
			// object's first state.
			out.reset();
		}

		@SuppressWarnings("unchecked")
		<T> T next(Class<T> type) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				Object o = received.poll(100, TimeUnit.MILLISECONDS);
				if (type.isInstance(o)) return (T) o;
			}
			throw new AssertionError("no " + type.getSimpleName());
		}
	}

	@Before
	public void setUp() throws Exception {
		// Ann is user 11 and Bob is user 12; meeting 5 is given 100, the pandaVRID the tests look
		// for later.
		server = new PandaStandIn(0);
		server.addUser("ann", "secret", 11, "Ann", "Smith");
		server.addUser("bob", "pw", 12, "Bob", "Jones");
		server.addMeeting(5, 100, 1, "Weekly");
		Login.serverPort = server.getPort();
		app = TorviTix.instance;
		// initServices must stop with a NullPointerException, and a normal return fails the test;
		// later tests skip it once the network thread exists.
		if (app.getNetworkThread() == null) {
			try {
				app.initServices();
				fail("the audio engine was made");
			} catch (NullPointerException blankProperty) {
				// VoiceController.java:89: the hidden system property name is blank, so its value is null
			}
		}
		app.getNetworkThread().reset();
		connection = new PandaConnection(false);
		setConnection(connection);
	}

	private void setConnection(PandaConnection c) throws Exception {
		Field field = TorviTix.class.getDeclaredField("pandaConnection");
		field.setAccessible(true);
		field.set(app, c);
	}

	@After
	public void tearDown() throws Exception {
		connection.disconnectPanda(false);
		setConnection(null);
		server.close();
	}

	private void signIn(String password) {
		assertTrue(connection.connectPanda("127.0.0.1"));
		LoginMobile login = new LoginMobile();
		login.login = "ann";
		login.pwd = Hasher.hash("ann" + password);
		connection.sendObject(login);
	}

	/** Signs in with the password and waits until the status listeners hear the outcome and its reason. */
	private void signInAndAwait(String password, boolean expected, String reason) throws Exception {
		final List<String> status = new CopyOnWriteArrayList<String>();
		StatusListener listener = new StatusListener() {
			public void onStatus(boolean ok, String message) {
				status.add(ok + " " + message);
			}
		};
		// The listener is added before signing in, so a quick answer is not missed, and removed
		// afterwards, so later tests do not feed it.
		ActivityHub.addStatusListener(listener);
		signIn(password);
		final String outcome = expected + " " + reason;
		await(new Callable<Boolean>() {
			public Boolean call() {
				return status.contains(outcome);
			}
		});
		ActivityHub.removeStatusListener(listener);
	}

	@Test
	public void signsInAndIsConnectedOnceTheFiveObjectsArrive() throws Exception {
		signInAndAwait("secret", true, "");
		assertTrue(app.isConnected());
		assertEquals(0x1F, app.getPresenceBits());
		assertEquals(11, app.getUserInfo().userID);
		assertTrue(Login.loginReady);
	}

	@Test
	public void aWrongPasswordIsReportedAndSignsNobodyIn() throws Exception {
		// Clears the user first, so a null user afterwards shows that the refused sign-in set
		// none.
		app.setUserInfo(null);
		signInAndAwait("wrong", false, "refused");
		assertNull(app.getUserInfo());
	}

	@Test
	public void aMeetingRequestIsAnsweredWithTheMeeting() throws Exception {
		final BlockingQueue<MeetingRequest> replies = new LinkedBlockingQueue<MeetingRequest>();
		ActivityHub.addMeetingListener(new MeetingListener() {
			public void onMeetingRequest(MeetingRequest request) {
				if (request.reqID == 77) replies.add(request);
			}
		});
		signIn("secret");
		MeetingRequest request = new MeetingRequest(77);
		// meetingSerial -1 with query "5" brings back meeting 5, as the reply checks show.
		request.meetingSerial = -1;
		request.query = "5";
		connection.sendObject(request);
		// A reply still missing after ten seconds is null, and the next line then fails.
		MeetingRequest reply = replies.poll(10, TimeUnit.SECONDS);
		assertEquals(1, reply.meetings);
		Meeting meeting = reply.meetingList.get(0);
		assertEquals(5, meeting.ID);
		assertEquals(100, meeting.pandaVRID);
		assertEquals(MeetingStatus.STATE_NONE, MeetingStatus.statusOfMeeting(meeting));
	}

	@Test
	public void presenceAndChatPassBetweenUsersInARoom() throws Exception {
		final BlockingQueue<IMPresenceMob> presences = new LinkedBlockingQueue<IMPresenceMob>();
		PresenceView view = new PresenceView() {
			public void onPresenceAdded(IMPresenceMob presence) {
				presences.add(presence);
			}
			public void onPresenceRemoved(IMPresenceMob presence) {}
			public void onPresenceChanged(IMPresenceMob presence) {}
			public void onConnected(boolean success, String message) {}
			public void onLogin(boolean success, String message) {}
			public void onError(int errorCode) {}
			public void onMeeting(Meeting meeting) {}
			public void onInfo(String msg) {}
			public void onStatus(String status) {}
		};
		ActivityHub.registerPresenceListener(view);
		signIn("secret");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return app.isConnected();
			}
		});
		// Bob signs in over his own socket and waits for the server to answer his ProxyAlive
		// before he sends his presence in meeting 5.
		Peer bob = new Peer(server.getPort(), "bob", "pw");
		UserMobile bobUser = bob.next(LoginMobile.class).user;
		bob.send(new ProxyAlive(100, 12, 5));
		bob.next(ProxyAlive.class);
		IMPresenceMob bobPresence = new IMPresenceMob(bobUser);
		bobPresence.meetingID = 5;
		bob.send(bobPresence);

		// Ann starts presence and joins meeting 5; presences are polled until Bob's, user 12,
		// arrives.
		connection.startPresence();
		join();
		IMPresenceMob seen;
		do {
			seen = presences.poll(10, TimeUnit.SECONDS);
		} while (seen.user.userID != 12);
		assertEquals(5, seen.meetingID);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return app.getPresenceHelper().getPresences().size() == 2;
			}
		});
		assertEquals(11, app.getPresenceHelper().getPresences().get(0).user.userID);
		assertEquals(12, app.getPresenceHelper().getPresences().get(1).user.userID);
		// two users in the meeting: the next server info opens the media connection
		await(new Callable<Boolean>() {
			public Boolean call() {
				return connection.hasMediaPeer();
			}
		});
		// data (media type 2) from Bob reaches the data host of the meeting
		final BlockingQueue<byte[]> data = new LinkedBlockingQueue<byte[]>();
		MediaHost dataHost = new MediaHost() {
			// Copies only the range from offset to offset + length of the bytes handed over.
			public int sendData(byte[] bytes, int offset, int length, int type) {
				data.add(Arrays.copyOfRange(bytes, offset, offset + length));
				return length;
			}
			public void initChannels(int type) {}
			public void resetState() {}
		};
		// Type 2 matches the type of Bob's packet; the host is given role 0 and enabled before Bob
		// sends, and stopped after the check.
		dataHost.mediaType = 2;
		dataHost.setRole(0);
		dataHost.enable(true, true, 0);
		MediaPacket packet = new MediaPacket();
		packet.setBuffer(new byte[] {1, 2, 3}, 0, 3, 2, (byte) 0, 0, 0, 0);
		bob.send(packet.toBytes());
		assertArrayEquals(new byte[] {1, 2, 3}, data.poll(10, TimeUnit.SECONDS));
		dataHost.stop();
		// Waits until Bob sees Ann in meeting 5, and her presence must carry a timestamp.
		IMPresenceMob annSeen;
		do {
			annSeen = bob.next(IMPresenceMob.class);
		} while (annSeen.user.userID != 11 || annSeen.meetingID != 5);
		assertNotNull(annSeen.timestamp);
		ActivityHub.unregisterPresenceListener(view);

		// A type 3 chat to meeting 5 reaches Bob sealed, with the text in IMObj and Ann as the
		// sender.
		connection.sendIMChat(new IMChatMobile(3, app.getUserInfo(), 5, "hello room", null));
		IMChatSealed toBob = bob.next(IMChatSealed.class);
		assertEquals("hello room", toBob.IMObj);
		assertEquals(11, ((UserMobile) toBob.from).userID);

		// Bob's reply, type 1 addressed to user 11, must be stored by the status helper under
		// Bob's ID 12.
		IMChatSealed reply = new IMChatSealed();
		reply.chatType = 1;
		reply.destID = 11;
		reply.IMObj = "hello Ann";
		bob.send(reply);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !app.getStatusHelper().getChats(12).isEmpty();
			}
		});
		IMChatMobile chat = app.getStatusHelper().getChats(12).get(0);
		assertEquals("hello Ann", chat.IMMsg);
		assertEquals(12, chat.srcIM.userID);
		leave();
		// Leaving must bring Bob a presence for Ann with meeting 0.
		do {
			annSeen = bob.next(IMPresenceMob.class);
		} while (annSeen.user.userID != 11 || annSeen.meetingID != 0);
		bob.socket.close();
	}

	/**
	 * Meeting 5 with pandaVRID 100, matching what setUp gave the server.
	 */
	private static Meeting weekly() {
		Meeting meeting = new Meeting(5);
		meeting.pandaVRID = 100;
		return meeting;
	}

	/** As the screens join and leave; both end at the audio engine, which could not be made (VoiceController.java:89). */
	private void join() {
		Category meeting = new Category(weekly(), "Weekly", new MeetingTracker());
		app.setPeerMeeting(meeting);
		try {
			app.joinMeeting(meeting.getMeeting(), true);
		} catch (NullPointerException noAudioEngine) {
			// TorviTix.java:312
		}
	}

	private void leave() {
		try {
			app.leaveMeeting();
		} catch (NullPointerException noAudioEngine) {
			// TorviTix.java:479
		}
		// Clears the peer meeting even when leaveMeeting stopped with the exception.
		app.setPeerMeeting(null);
	}

	private static ProxyAlive nextAlive(ObjectInputStream in) throws Exception {
		Object o;
		do {
			// Skips other objects; the socket's ten-second read timeout turns an endless wait for
			// a ProxyAlive into an exception.
			o = in.readObject();
		} while (!(o instanceof ProxyAlive));
		return (ProxyAlive) o;
	}

	@Test
	public void keepsAliveAndTellsTheServerTheRoomItJoinsAndLeaves() throws Exception {
		// A bare server socket on loopback lets the test read exactly what the client sends, with
		// nothing answered.
		ServerSocket raw = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Login.serverPort = raw.getLocalPort();
		assertTrue(connection.connectPanda("127.0.0.1"));
		Socket socket = raw.accept();
		socket.setSoTimeout(10000);
		// Writing and flushing a header lets the client's ObjectInputStream constructor finish
		// before the client's own stream is read.
		new ObjectOutputStream(socket.getOutputStream()).flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		// Before joining, the keep-alive names no room: vr_num is 0 or less.
		assertTrue(nextAlive(in).vr_num <= 0);
		long sent = System.currentTimeMillis();
		join();
		// Reads keep-alives until one names 100, the pandaVRID of meeting 5.
		while (nextAlive(in).vr_num != 100) {
		}
		leave();
		ProxyAlive alive;
		do {
			alive = nextAlive(in);
		} while (alive.vr_num != 0);
		// After leaving, getMeetingIdOrNone must give -1.
		assertEquals(0, app.getMeetingIdOrNone() + 1);
		nextAlive(in);
		// One more keep-alive still arrives after leaving, and at least four seconds must have
		// passed since the first was read.
		assertTrue(System.currentTimeMillis() - sent >= 4000);
		socket.close();
		raw.close();
	}
}
