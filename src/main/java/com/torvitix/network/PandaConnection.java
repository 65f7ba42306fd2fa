/*
 * Keeps one TCP peer to the server and routes everything outgoing through it: objects via
 * sendObject, media objects on the peer's media stream, and media packets queued for its sender
 * thread. connectPanda creates the peer and the keepalive timer, disconnectPanda pauses presence
 * and tears both down, and every send quietly does nothing while no peer exists. Room and video
 * mode are held here and go out in each ProxyAlive, so joining, leaving or changing the mode
 * resends them. Methods copy tcpPeerController to a local first, so a disconnect on another thread
 * can't null it between check and use.
 */
package com.torvitix.network;

import android.util.Log;

import com.draberio.torvitix.client.network.KoalaPacketToSend;
import com.torvitix.ActivityHub;
import com.torvitix.IMChatMobile;
import com.torvitix.MediaHost;
import com.torvitix.PresenceHeartbeat;
import com.torvitix.ProxyCommandListener;
import com.torvitix.TorviTix;
import com.torvitix.gui.Login;
import com.torvitix.gui.MeetingActivity;

import edu.taldetor.hep.koala.listeners.KoalaTimeListener;
import edu.taldetor.hep.panda.Parameters;
import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.bite.BiteObjectSender;
import edu.taldetor.hep.panda.im.IMChatSealed;
import edu.taldetor.hep.panda.im.IMPresenceMob;
import edu.taldetor.hep.panda.media.MediaPacket;
import edu.taldetor.hep.panda.media.RTCP;
import edu.taldetor.hep.panda.meeting.Meeting;
import edu.taldetor.hep.panda.proxy.ProxyAlive;
import edu.taldetor.hep.panda.utils.PacketRTCBuffer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.SealedObject;

/**
 * The client's connection to the conferencing server: it owns the peer controller,
 * sends the client's objects and media, keeps the presence heartbeat and the
 * keepalive timer, and gathers the loss and bandwidth figures.
 */
public class PandaConnection implements BiteObjectSender {
	/** The SSRC under which the server's packet sequence is checked. */
	public static final int KOALA_SSRC = 0;

	/**
	 * Read once at construction; commandListener below depends on this initializer running first,
	 * as field initializers run in textual order.
	 */
	public TorviTix main = TorviTix.instance;
	/**
	 * Null whenever there is no connection; hasActiveConnection tests exactly this.
	 */
	public DroidTcpPeerController tcpPeerController;
	/** This client talks TCP only (new PandaConnection(false)): the UDP peer stays null. */
	public UdpPeerController udpPeerController;
	public boolean isUDP;
	/**
	 * Bites go out through sendBiteObject, i.e. over the ordinary object path.
	 */
	public BiteObjectSender mediaBiteObjectSender = this;
	public PresenceHeartbeat updateIMPresence;
	public KoalaTimeListener timeListener = new KoalaTimeListener() {
		public void updateTime(Date time) {
			main.setServerTime(time);
		}
	};
	public ProxyCommandListener commandListener = main.commandHandler;
	/**
	 * Copy-on-write so hosts can be added or removed while the loops below iterate over a
	 * snapshot, without ConcurrentModificationException.
	 */
	public final List<MediaHost> mediaHostList = new CopyOnWriteArrayList<MediaHost>();

	public int maxSecondsWithoutContact = 30;
	public int destType, destUI, destPanda;
	public boolean audioAll = true;
	public boolean remoteEVOParticipant = false;
	public int sendEncryptionCount = 0;
	public Boolean useEncryption = Boolean.FALSE;
	/**
	 * Starts from the meeting screen's static mode and is sent in every ProxyAlive.
	 */
	private int videoMode = MeetingActivity.videoMode;
	private int clientType;
	/**
	 * The panda room of the current meeting, 0 once the meeting is left.
	 */
	private int roomID;
	/**
	 * Exists only from a successful connectPanda until disconnectPanda.
	 */
	private TimerUpdates timer;

	/**
	 * Loss and receive counts are read from it under KOALA_SSRC.
	 */
	public PacketRTCBuffer pktLossCalc = new PacketRTCBuffer(4);
	public long lostPacket, receivedPacket;
	public double packetLoss05, packetLoss10, packetLoss15;
	public long totalPacketseqLost, totalPacketseqRcv;
	public long totalPacketSizeRcv, totalPacketSizeSnd;
	public double bandwidthReceive, bandwidthSend;
	public int origSeq = -1;
	public long audioReordering, videoReordering;
	/** Test switches that drop packetLostTrunk packets of every packetLostFrequency received. */
	public boolean packetLostEnable = false, packetLostFixEnable = false;
	public int packetLostFrequency = 100, packetLostTrunk = 1;

	public static abstract class UdpPeerController extends PeerController {
		public DatagramSocket socket;

		UdpPeerController(int port, int type, PandaConnection connection, String name) {
			super(port, type, connection, name);
		}
	}

	public PandaConnection(boolean isUDP) {
		this.isUDP = isUDP;
	}

	public static int getOutBoundPort() {
		return Parameters.PROXY_UDP_PORT;
	}

	public boolean getIsUDP() {
		return isUDP;
	}

	/** Connects to the server at ip on Login.serverPort and starts the keepalive timer. */
	public boolean connectPanda(String ip) {
		// If the primary socket is not connected after construction, the field is reset to null so
		// no send or hasActiveConnection sees a dead peer, and no timer starts.
		tcpPeerController = new DroidTcpPeerController(Login.serverPort, Parameters.MOBILE, this, ip);
		if (!tcpPeerController.primarySocket.isConnected()) {
			tcpPeerController = null;
			return false;
		}
		timer = new TimerUpdates(this);
		return true;
	}

	public void disconnectPanda(boolean reconnect) {
		// Presence is paused first so the heartbeat stops before the peer goes away; each step is
		// null-guarded, so a second call only pauses presence and calls resetConnected again.
		pausePresence();
		if (timer != null) timer.stopTimer();
		timer = null;
		DroidTcpPeerController peer = tcpPeerController;
		if (peer != null) peer.stopPeer();
		tcpPeerController = null;
		main.resetConnected();
	}

	/**
	 * Both getters return the TCP peer, or null when disconnected.
	 */
	public PeerController getCurrentPeer() {
		return tcpPeerController;
	}

	public PeerController getPeerController() {
		return tcpPeerController;
	}

	public boolean hasActiveConnection() {
		return tcpPeerController != null;
	}

	public boolean hasMediaPeer() {
		DroidTcpPeerController peer = tcpPeerController;
		return peer != null && peer.mediaConnected;
	}

	/** Reports trouble on the connection to the server. */
	public void notifyEvent(String pandaName, String message) {
		Log.e(TorviTix.logTag, pandaName + " " + message);
		// Always logged; forwarded only while a network thread exists.
		if (main.getNetworkThread() != null) main.getNetworkThread().notifyFailure(pandaName, message, "");
	}

	public void sendObject(Object o) {
		DroidTcpPeerController peer = tcpPeerController;
		// Dropped without error when not connected.
		if (peer != null) peer.writePacket(false, o);
	}

	public void sendObjectDirect(Object o) {
		sendObject(o);
	}

	public void sendBiteObject(Object o) {
		sendObject(o);
	}

	public boolean isIOS() {
		return false;
	}

	public int getSocketType() {
		return Parameters.TCP;
	}

	public void sendMediaObject(Object o) {
		sendObjectDirectMedia(o);
	}

	/** Sends an object on the media channel, where one is open. */
	public void sendObjectDirectMedia(Object o) {
		DroidTcpPeerController peer = tcpPeerController;
		if (peer == null || peer.mediaOutput == null) return;
		// Locking the stream keeps one object's writeObject and flush from interleaving with
		// another thread's write; an IOException is reported through notifyEvent, not thrown.
		synchronized (peer.mediaOutput) {
			try {
				((java.io.ObjectOutputStream) peer.mediaOutput).writeObject(o);
				peer.mediaOutput.flush();
			} catch (IOException e) {
				notifyEvent(peer.pandaName, e.toString());
			}
		}
	}

	/** Queues a media packet for the sender thread of the peer. */
	public void sendMediaPacket(MediaPacket packet) {
		DroidTcpPeerController peer = tcpPeerController;
		if (peer == null) return;
		// toBytes encrypts when a cipher is set, so the count is of wire bytes: 160 unencrypted
		// RTP bytes add 175. Packets dropped for lack of a peer are not counted.
		byte[] bytes = packet.toBytes();
		totalPacketSizeSnd += bytes.length;
		peer.queuePacket(new KoalaPacketToSend(bytes, true));
	}

	/** Sends the state the server keeps for this client: the room, the video mode and the presence. */
	public void sendPandaAllInfo() {
		UserMobile user = main.getUserInfo();
		// Sends userID 0 when no user info is known.
		sendObject(new ProxyAlive(roomID, user != null ? user.userID : 0, videoMode));
		if (updateIMPresence != null) updateIMPresence.sendHeartbeat();
	}

	public void sendSealedObjToUser(int userID, Object o, boolean sealed) {
		IMChatSealed chat = new IMChatSealed();
		// Type 1 is the type ChatPopupWindow filters its private chats on.
		chat.chatType = 1;
		chat.destID = userID;
		seal(chat, o, main.getUserInfo(), sealed);
		sendObject(chat);
	}

	public void sendIMChat(IMChatMobile chat) {
		IMChatSealed sealed = new IMChatSealed();
		sealed.chatType = chat.chatType;
		sealed.destID = chat.destID;
		sealed.meetingID = chat.meetingID;
		// Passing false means chat text and sender are never sealed on this path.
		seal(sealed, chat.IMMsg, chat.srcIM, false);
		sendObject(sealed);
	}

	private void seal(IMChatSealed chat, Object o, UserMobile from, boolean sealed) {
		// Sealing needs both the request and a cipher; both fields are set plain first, so any
		// failure still leaves a sendable unsealed chat.
		chat.isSealed = sealed && main.encryptCipher != null;
		chat.IMObj = o;
		chat.from = from;
		if (chat.isSealed) {
			try {
				// A non-Serializable object fails the cast with ClassCastException, which the
				// catch handles like a cipher error.
				chat.IMObj = new SealedObject((java.io.Serializable) o, main.encryptCipher);
				chat.from = new SealedObject(from, main.encryptCipher);
			} catch (Exception e) {
				chat.isSealed = false;
				chat.IMObj = o;
				chat.from = from;
			}
		}
	}

	/** A chat text from the server, handed to the chat listeners. */
	public void processChat(IMChatSealed sealed, UserMobile from, String text) {
		// The timestamp is the receipt time, not one sent by the server.
		IMChatMobile chat = new IMChatMobile(sealed.chatType, from, sealed.destID, text, new Date());
		chat.meetingID = sealed.meetingID;
		ActivityHub.postChat(chat, false);
	}

	public void joinMeeting(Meeting meeting) {
		// The room is set before requestParticipants so the ProxyAlive already carries it;
		// presence uses the meeting ID, not the room.
		roomID = meeting.pandaVRID;
		requestParticipants();
		if (updateIMPresence != null) updateIMPresence.sendPresence(meeting.ID);
	}

	public void leaveMeeting() {
		roomID = 0;
		requestParticipants();
		if (updateIMPresence != null) updateIMPresence.sendPresence(0);
	}

	/** Tells the server the room; it answers with the room's presences and participants. */
	public void requestParticipants() {
		UserMobile user = main.getUserInfo();
		// The same message sendPandaAllInfo sends, without the heartbeat.
		sendObject(new ProxyAlive(roomID, user != null ? user.userID : 0, videoMode));
	}

	public void startPresence() {
		// The heartbeat is created once with the status presence as its source; later calls only
		// resume it.
		if (updateIMPresence == null) {
			updateIMPresence = new PresenceHeartbeat(this);
			updateIMPresence.setSource(main.getStatusPresence());
		}
		updateIMPresence.suspended = false;
	}

	public void pausePresence() {
		// Keeps the heartbeat so startPresence can resume it.
		if (updateIMPresence != null) updateIMPresence.suspended = true;
	}

	public void updatePresence(IMPresenceMob presence) {
		if (updateIMPresence != null) updateIMPresence.sendMobile(presence);
	}

	public void setDestType(int destType, int destUI, int destPanda) {
		this.destType = destType;
		this.destUI = destUI;
		this.destPanda = destPanda;
	}

	/** Sets the video streams wanted (Parameters ALL/SELECTED/NO_VIDEO_STREAMS) in the meeting. */
	public void setVideoMode(Meeting meeting, int mode) {
		videoMode = mode;
		// Without a connection the mode is only stored and goes out with the next ProxyAlive.
		if (hasActiveConnection()) requestParticipants();
	}

	public void setClientType(int type) {
		clientType = type;
	}

	public void enableAllMediaHosts(int mediaType, boolean active, boolean receiving, int mode) {
		for (MediaHost host : mediaHostList) {
			// Only hosts of the given media type change.
			if (host.mediaType == mediaType) host.enable(active, receiving, mode);
		}
	}

	/** Media hosts stream while the connection is up. */
	public void updateMediaHosts() {
		for (MediaHost host : mediaHostList) {
			// Inactive hosts are left as they are.
			if (host.isActive()) host.setStreaming(hasActiveConnection());
		}
	}

	public long getLossPacketNbr() {
		return pktLossCalc.getLossPacketNbr(KOALA_SSRC);
	}

	public long getReceivedPacket() {
		return pktLossCalc.getReceivedPacket(KOALA_SSRC);
	}

	public void informPacketsLostListeners() {
		// Only logs, and only with debugLog on.
		if (TorviTix.debugLog) Log.i(TorviTix.logTag, packetLoss05 + " " + packetLoss10 + " " + packetLoss15);
	}

	public void informPacketInfoListenersAboutAudioReordering(long reordered) {
		audioReordering = reordered;
	}

	public void informPacketInfoListenersAboutVideoReordering(long reordered) {
		videoReordering = reordered;
	}

	/** The server's loopback packet (RTCP.buildLoopbackPacket, CNAME LOOPBACK) is its ping: it marks the server alive and is not passed on. */
	public boolean checkRTCP(byte[] data, int offset, int length, int proto, int media) {
		// Copied to a zero-offset array because the RTCP helpers take a packet and length but no
		// offset.
		byte[] packet = new byte[length];
		System.arraycopy(data, offset, packet, 0, length);
		boolean ping = RTCP.hasSDESPayload(packet, length) && "LOOPBACK".equals(RTCP.getSDESItem(packet, length, RTCP.RTCP_SDES_CNAME));
		DroidTcpPeerController peer = tcpPeerController;
		// A ping sets the peer's lastPacketTime to now in milliseconds; other packets return false
		// and change nothing.
		if (ping && peer != null) peer.lastPacketTime = new Date().getTime();
		return ping;
	}
}
