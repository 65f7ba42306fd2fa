/*
 * Stand-in for the conferencing server, which can't be had here. It speaks the client's
 * protocol (Java object streams) on a loopback port and answers from what it was started
 * with (users, meetings and their communities) and what its clients have sent (rooms,
 * presences); it relays chat and media within a room. It has no video, recording or
 * administration of its own. A client's media connection (a second socket, opened once two
 * users share a meeting) is accepted but relays nothing: media passes only as byte[] objects
 * on the main connection.
 *
 *   java -cp target/classes edu.taldetor.hep.panda.PandaStandIn PORT user=LOGIN:PASSWORD:ID:FIRST:LAST meeting=ID:ROOM:COMMUNITY:TITLE ...
 *
 * PORT defaults to the system property panda.port, else 46015. It runs until it is stopped.
 */
package edu.taldetor.hep.panda;

import com.torvitix.Hasher;

import edu.taldetor.hep.panda.im.Buddies;
import edu.taldetor.hep.panda.im.Communities;
import edu.taldetor.hep.panda.im.IMChatSealed;
import edu.taldetor.hep.panda.im.IMPresenceMob;
import edu.taldetor.hep.panda.im.SubscribedCommunities;
import edu.taldetor.hep.panda.meeting.Meeting;
import edu.taldetor.hep.panda.meeting.MeetingRequest;
import edu.taldetor.hep.panda.proxy.ProxyAlive;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.spec.SecretKeySpec;

public class PandaStandIn implements Closeable {
	private final ServerSocket server;
	private final Map<String, UserMobile> users = new ConcurrentHashMap<String, UserMobile>();
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final List<Meeting> meetings = new CopyOnWriteArrayList<Meeting>();
	private final List<Client> clients = new CopyOnWriteArrayList<Client>();

	public PandaStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread("PandaStandIn") {
			public void run() {
				try {
					while (true) new Client(server.accept()).start();
				} catch (IOException closed) {
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void addUser(String login, String password, int userID, String firstName, String lastName) {
		UserMobile user = new UserMobile();
		user.userID = userID;
		user.login = login;
		user.firstName = firstName;
		user.lastName = lastName;
		users.put(login, user);
		passwords.put(login, Hasher.hash(login + password));
	}

	/** A meeting that is on now: it started an hour ago and ends in two hours. */
	public void addMeeting(int id, int roomID, int communityID, String title) {
		Meeting meeting = new Meeting(id);
		meeting.pandaVRID = roomID;
		meeting.communityID = communityID;
		meeting.title = title;
		meeting.start = new Date(System.currentTimeMillis() - 3600000L);
		meeting.end = new Date(System.currentTimeMillis() + 7200000L);
		meetings.add(meeting);
	}

	public void close() throws IOException {
		server.close();
		for (Client client : clients) client.socket.close();
	}

	private TreeSet<Integer> communityIDs() {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (Meeting meeting : meetings) ids.add(meeting.communityID);
		return ids;
	}

	/** One connected client; its record holds the user, room and video mode. */
	class Client extends Thread {
		final Socket socket;
		final GenericClient record = new GenericClient();
		private final ObjectOutputStream out;
		UserMobile user;
		IMPresenceMob presence;
		/** The room this client left last, until its presence has told that room. */
		int roomLeft;

		Client(Socket socket) throws IOException {
			super("PandaStandIn client");
			setDaemon(true);
			this.socket = socket;
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
		}

		synchronized void send(Object o) {
			try {
				out.writeObject(o);
				out.flush();
				out.reset();
			} catch (IOException e) {
				close();
			}
		}

		/** A client that drops out of a room is announced there as out of any meeting. */
		void close() {
			if (clients.remove(this) && presence != null) {
				presence.meetingID = 0;
				relay(presence, record.roomID);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		public void run() {
			clients.add(this);
			try {
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				while (true) receive(in.readObject());
			} catch (Exception e) {
				close();
			}
		}

		void receive(Object o) {
			if (o instanceof LoginMobile) login((LoginMobile) o);
			else if (user == null) return;
			else if (o instanceof ProxyAlive) enter((ProxyAlive) o);
			else if (o instanceof IMPresenceMob) presence((IMPresenceMob) o);
			else if (o instanceof MeetingRequest) meetings((MeetingRequest) o);
			else if (o instanceof IMChatSealed) chat((IMChatSealed) o);
			else if (o instanceof byte[]) media((byte[]) o);
		}

		/** Signs in a known user with the right hash, then sends the key, server info, communities and buddies. */
		void login(LoginMobile request) {
			LoginMobile reply = new LoginMobile();
			reply.login = request.login;
			String hash = request.login == null ? null : passwords.get(request.login);
			if (hash == null || !hash.equals(request.pwd)) {
				reply.reason = "refused";
				send(reply);
				return;
			}
			user = reply.user = users.get(request.login);
			record.userID = user.userID;
			record.alias = user.login;
			send(reply);
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			send(new SecretKeySpec(key, "AES"));
			send(new PandaInfo("PandaStandIn", 1, new Date()));
			Communities communities = new Communities();
			SubscribedCommunities subscribed = new SubscribedCommunities(user.userID);
			List<String> rows = new ArrayList<String>();
			// a row is its index, ID and type, a character each, then the name, as the client reads it
			for (int id : communityIDs()) {
				rows.add((rows.size() + 1) + "" + id + Communities.OPEN + "Community " + id);
				subscribed.addCommunity(id, false);
			}
			communities.communites = rows.toArray(new String[0]);
			send(communities);
			send(subscribed);
			List<Integer> buddies = new ArrayList<Integer>();
			for (UserMobile other : users.values()) {
				if (other.userID != user.userID) buddies.add(other.userID);
			}
			int[] ids = new int[buddies.size()];
			for (int i = 0; i < ids.length; i++) ids[i] = buddies.get(i);
			send(new Buddies(ids));
		}

		/** Each keepalive is answered with the server's info and time; a client entering another room is told so, and gets the room's presences. */
		void enter(ProxyAlive alive) {
			int room = Math.max(0, alive.vr_num);
			record.videoMode = alive.videoMode;
			send(new PandaInfo("PandaStandIn", 1, new Date()));
			if (room == record.roomID) return;
			roomLeft = record.roomID;
			record.roomID = room;
			send(new ProxyAlive(room, user.userID, alive.videoMode));
			for (Client other : clients) {
				if (other != this && room > 0 && other.record.roomID == room && other.presence != null) send(other.presence);
			}
		}

		void presence(IMPresenceMob mob) {
			if (mob.user == null) return;
			mob.timestamp = new Date();
			presence = mob;
			send(mob);
			relay(mob, record.roomID > 0 ? record.roomID : roomLeft);
			roomLeft = 0;
		}

		void relay(IMPresenceMob mob, int room) {
			for (Client other : clients) {
				if (other != this && room > 0 && other.record.roomID == room) other.send(mob);
			}
		}

		/** Answers with the meeting whose ID or advanced ID the query names, or with all meetings. */
		void meetings(MeetingRequest request) {
			MeetingRequest reply = new MeetingRequest(request.reqID);
			reply.request = request.request;
			reply.meetingSerial = request.meetingSerial;
			reply.query = request.query;
			reply.meetingList = new ArrayList<Meeting>();
			Integer id = null;
			try {
				id = Integer.valueOf(request.query.trim());
			} catch (Exception e) {
			}
			for (Meeting meeting : meetings) {
				if (id == null || meeting.ID == id || meeting.advancedMeetingID == id) reply.meetingList.add(meeting);
			}
			reply.meetings = reply.meetingList.size();
			send(reply);
		}

		/** Chat goes to the room (type 3) or to one user (type 1); sealed chat can't be read here. */
		void chat(IMChatSealed chat) {
			if (chat.isSealed) return;
			chat.from = user;
			for (Client other : clients) {
				boolean room = chat.chatType == 3 && record.roomID > 0 && other.record.roomID == record.roomID;
				boolean direct = chat.chatType == 1 && other.user != null && other.user.userID == chat.destID;
				if (other != this && (room || direct)) other.send(chat);
			}
		}

		/** A media packet goes to its destination user (destType 1) or to the rest of the room. */
		void media(byte[] packet) {
			if (packet.length < 7) return;
			int destType = packet[2];
			int destID = ByteBuffer.wrap(packet, 3, 4).getInt();
			for (Client other : clients) {
				boolean direct = destType == 1 && other.user != null && other.user.userID == destID;
				boolean room = destType != 1 && record.roomID > 0 && other.record.roomID == record.roomID;
				if (other != this && (direct || room)) other.send(packet);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("panda.port", 46015);
		int first = 0;
		if (args.length > 0 && args[0].matches("\\d+")) port = Integer.parseInt(args[first++]);
		PandaStandIn server = new PandaStandIn(port);
		for (int i = first; i < args.length; i++) {
			String[] f = args[i].substring(args[i].indexOf('=') + 1).split(":", 5);
			if (args[i].startsWith("user=")) server.addUser(f[0], f[1], Integer.parseInt(f[2]), f[3], f[4]);
			else if (args[i].startsWith("meeting=")) server.addMeeting(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
		}
		System.out.println("PandaStandIn on 127.0.0.1:" + server.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
