/*
 * Runs one thread per remote peer that pulls objects from nextMessage(), watches a contact
 * timeout, and fans the objects out to four WorkQueue instances, each drained by its own Worker
 * thread. Audio packets are decrypted when audio SRTP is on and then forwarded to matching media
 * hosts. Video packets are reordered, optionally decrypted and posted to a shared decoder thread,
 * and data packets are forwarded directly. Every other object goes to processMessage, which
 * dispatches it to the application. startPeer must run before objects flow; stopPeer ends the
 * loop, after which run pushes stopToken into every queue. prepareMeetingKeys sets up the SRTP
 * contexts that the workers read, and stateFlags, the decoder and controlThread are static, so all
 * instances share them.
 */
package com.torvitix.network;

import android.os.Message;
import android.util.Log;

import com.torvitix.R;
import com.torvitix.TorviTix;
import com.torvitix.ReorderBuffer;
import com.torvitix.PrivateChatManager;
import com.torvitix.Clock;
import com.torvitix.gui.VideoDecodeThread;
import com.torvitix.MediaHost;
import com.torvitix.SrtpManager;
import com.torvitix.ActivityHub;

import edu.taldetor.hep.panda.DBTransport;
import edu.taldetor.hep.panda.LoginMobile;
import edu.taldetor.hep.panda.PandaInfo;
import edu.taldetor.hep.panda.Parameters;
import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.bite.BiteObjectReceiver;
import edu.taldetor.hep.panda.bite.BiteObjectSender;
import edu.taldetor.hep.panda.bite.BiteReciever;
import edu.taldetor.hep.panda.bite.BiteSenderN;
import edu.taldetor.hep.panda.host.HostUpdate;
import edu.taldetor.hep.panda.im.Bite;
import edu.taldetor.hep.panda.im.BiteAck;
import edu.taldetor.hep.panda.im.Buddies;
import edu.taldetor.hep.panda.im.Communities;
import edu.taldetor.hep.panda.im.IMChatHistory;
import edu.taldetor.hep.panda.im.IMChatSealed;
import edu.taldetor.hep.panda.im.IMPresenceMob;
import edu.taldetor.hep.panda.im.MeetingInvitation;
import edu.taldetor.hep.panda.im.SubscribedCommunities;
import edu.taldetor.hep.panda.im.XchangeCom;
import edu.taldetor.hep.panda.media.MediaPacket;
import edu.taldetor.hep.panda.media.Participant;
import edu.taldetor.hep.panda.media.RTP;
import edu.taldetor.hep.panda.meeting.Meeting;
import edu.taldetor.hep.panda.meeting.MeetingRequest;
import edu.taldetor.hep.panda.meeting.MeetingUpdate;
import edu.taldetor.hep.panda.proxy.ProxyAlive;
import edu.taldetor.hep.panda.proxy.ProxyCommand;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

/**
 * Thread serving one remote peer. Incoming media packets are routed to
 * worker queues, either to be forwarded to the media hosts or to be handed
 * to the video decoder. Control objects are dispatched to the application.
 */
public abstract class PeerController extends Thread implements Parameters,
		BiteObjectSender, BiteObjectReceiver {
	
	/**
	 * Shared by all instances and set only when nativeCreateVideoDecoder returns a positive value.
	 * While it is false, decodeAndSend drops every video packet.
	 */
	public static boolean decoderReady = false;
	/**
	 * Single decode thread for all instances; decodeAndSend posts reordered datagrams to its
	 * handler.
	 */
	private static VideoDecodeThread videoDecoder;
	/**
	 * Static, so the last value passed to setControlThread by any instance is the one the close
	 * command in processMessage interrupts.
	 */
	private static Thread controlThread = null;
	protected String pandaName;

	protected String logTag = R.insert("", 567);
	protected int peerId, peerType;
	/**
	 * Latest presence object received, read by the presence branch of processMessage.
	 */
	private IMPresenceMob presence;
	/** 0-secret key; 1-panda_info; 2-communities; 3-subscribed commu; 4-buddies; */
	protected static int[] stateFlags = new int[5];

	/**
	 * Source of SRTP context ids, starting at 100. Each secured stream takes two consecutive ids,
	 * decrypt then encrypt, so a first meeting with audio and video keys uses 100-103 and the next
	 * one 104-107. It is never reset, so ids are not reused while the class is loaded.
	 */
	private static int cryptoIdCounter = 100;
	/**
	 * Loop condition of run. startPeer sets it true before the thread starts, and stopPeer sets it
	 * false.
	 */
	protected boolean running;
    protected String peerName, currentName;
	protected InetAddress localAddress;
	protected InetAddress remoteAddress;
	/**
	 * Sentinel compared by identity in Worker.run; pushing it makes that worker return. One object
	 * serves every queue and instance.
	 */
	static final Object stopToken = new Object();
	
	protected PandaConnection connection;
    private TorviTix app;

	/**
	 * Wall-clock milliseconds of the last object counted as contact by run. A value of 0 means
	 * unset, and run fills in the current time on first use so the timeout counts from then.
	 */
	protected long lastContactTime = 0;
	/**
	 * Milliseconds of the last sign of remote activity. It is refreshed by non-RTP packets whose
	 * length is not 28, by presence of other clients in our meeting, and whenever the connection
	 * has a media peer. processMessage compares it against a 120-second window.
	 */
	public long lastPacketTime = 0;
	/**
	 * Indexed by media type. The constructor fills only slots 0 and 1; data packets never pass
	 * through a reorder buffer.
	 */
	protected ReorderBuffer[] packetBuffers = new ReorderBuffer[3];

    boolean closing;

	/**
	 * Holds the chat being unpacked by the IMChatSealed branch of processMessage.
	 */
	private IMChatSealed pendingChat;
	private SealedObject sealedPayload;
	private int pendingCount = 0;
	/**
	 * Direct native-order 2000-byte buffer that SrtpManager.unprotectPacket writes audio plaintext
	 * into. It is allocated only when audio key material exists.
	 */
	private ByteBuffer audioDecryptIn = null;
	/**
	 * Heap array the decrypted audio bytes are read into before being copied into a packet-sized
	 * array.
	 */
	private byte[] audioDecryptOut = null;
	/**
	 * Allocated in the video branch of prepareMeetingKeys and used, together with audioEncryptOut,
	 * as the output buffer for video decryption in decodeAndSend.
	 */
	private ByteBuffer audioEncryptIn = null;
	private byte[] audioEncryptOut = null;
	private byte[] audioCipher = null;
	private int audioCipherLen = 0;
	private byte[] videoCipher = null;
	private int videoCipherLen = 0;
	private Meeting currentMeeting = null;
	/**
	 * Gate for decryption in handleIncomingRtp. It is cleared at the start of every
	 * prepareMeetingKeys call and set only when the audio key material is non-empty.
	 */
	private boolean audioSecure = false;
	/**
	 * Gate for decryption in decodeAndSend, set only when the video key material is non-empty.
	 */
	private boolean videoSecure = false;
	/**
	 * All four ids stay -1 until prepareMeetingKeys assigns values from cryptoIdCounter.
	 */
	private int audioDecryptId = -1;
	private int audioEncryptId = -1;
	private int videoDecryptId = -1;
	private int videoEncryptId = -1;

	/**
	 * Each queue is fed by routeByMedia, or by run for the control queue, and drained by exactly
	 * one Worker started in run.
	 */
	WorkQueue audioQueue = new WorkQueue();
	WorkQueue videoQueue = new WorkQueue();
	WorkQueue dataQueue = new WorkQueue();
	WorkQueue controlQueue = new WorkQueue();
	MediaPacket scratchPacket = new MediaPacket();


	/**
	 * Pairs a bite with an address. processMessage passes the address to getBiteSender to choose
	 * the sender used to process the bite.
	 */
	class BiteObjectIP {
		String address;
		Bite bite;

		public BiteObjectIP(String addr, Bite b) {
			address = addr;
			bite = b;
		}
	}

	/**
	 * Unbounded FIFO guarded by its own monitor. pop blocks while the queue is empty, so each
	 * worker sleeps until something is pushed.
	 */
	class WorkQueue {
		LinkedList items = new LinkedList();

		public int size() {
			return items.size();
		}

		synchronized public void push(Object o) {
			items.addLast(o);
			// A single notify is enough because run starts only one consuming worker per queue.
			notify();
		}

		synchronized public Object pop() throws InterruptedException {
			// Waiting in a loop rather than after a single check also covers spurious wakeups.
			while (items.isEmpty())
				wait();
			return items.removeFirst();
		}

		synchronized public void clear() {
			items.clear();
		}
	}

	// kind 0: incoming audio, 1: video decoding, 2: direct forwarding, other: control objects
	class Worker extends Thread {
		WorkQueue queue;
		int queueKind;

		Worker(WorkQueue q, int n) {
			queue = q;
			queueKind = n;

			// Only the audio and video workers get maximum priority; the data and control workers
			// keep the priority inherited at creation.
			if (queueKind == 1 || queueKind == 0)
				setPriority(MAX_PRIORITY);
		}

		public void run() {
			// The thread name ends with the kind number, so the four workers can be told apart.
			setName(PrivateChatManager.valueOf(44, "") + queueKind);
			try {
				while (true) {
					Object o = queue.pop();

					// Items queued behind the sentinel are never processed, because the worker
					// returns here.
					if (o == stopToken)
						return;

					if (queueKind == 0)
						handleIncomingRtp((MediaPacket) o);
					else if (queueKind == 1)
					    decodeAndSend((MediaPacket) o);
                    else if (queueKind == 2)
                        sendDirect((MediaPacket) o);
					else {
						// Exceptions from control handling are logged and swallowed, so one bad
						// object does not end the control worker.
						try {
							processMessage(o);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			} catch (InterruptedException ex) {
				// ignore interruption
			}
		}
	}

	/**
	 * Supplies the next object for run. A null result is skipped and does not count as contact.
	 */
	abstract protected Object nextMessage();

	abstract protected void onStart();

	/**
	 * Called by setHost after currentName changes, including with null from stopPeer.
	 */
	abstract protected void onHostChanged();

	abstract protected void onStop();
	
	/**
	 * Called by stopPeer on a separate short-lived thread.
	 */
	abstract protected void onPeerClosed(int peerId);

	abstract protected void onPandaInfo();
	
	private native int nativeCreateVideoDecoder();

	
	/**
	 * Creates the two media reorder buffers, tries to create the shared native decoder on first
	 * use, and registers this object with BiteReciever.
	 */
	public PeerController(int peerId, int peerType, PandaConnection connection, String name) {
		if (TorviTix.debugLog) Log.i(logTag, R.insert("", 5));

		this.peerId = peerId;
		this.peerType = peerType;
		this.connection = connection;
        this.app = TorviTix.instance;
		peerName = name;
        currentName = name;
		closing = false;
		packetBuffers[0] = new ReorderBuffer(4,
				0, this.connection);
		packetBuffers[1] = new ReorderBuffer(4,
				1, this.connection);

		// create a video decoder
		if (decoderReady == false){
			// If the native call returns zero or less, decoderReady stays false, and the next
			// construction repeats both the native call and the decode-thread start.
			int result = nativeCreateVideoDecoder();
			videoDecoder = new VideoDecodeThread();
			videoDecoder.start();
			if (result > 0)
				decoderReady = true;
		}

		BiteReciever.register(this);
	}

	/**
	 * A bite for this peer's own name goes through the connection itself; any other name uses the
	 * connection's media sender.
	 */
	public BiteObjectSender getBiteSender(String name) {
		return name.equals(peerName) ? connection : connection.mediaBiteObjectSender;
	}
	
	public int getSocketType() {
		return 0;
	}

	/**
	 * Clears all five shared flags. stopPeer calls it, so a later session collects them again from
	 * zero.
	 */
	private final void resetStateFlags()
	{
		stateFlags[0] = 0;
		stateFlags[1] = 0;
		stateFlags[2] = 0;
		stateFlags[3] = 0;
		stateFlags[4] = 0;
	}

	/**
	 * Stores the name and then runs the subclass hook, so the hook already sees the new value.
	 */
	public void setHost(String newName) {
		currentName = newName;
		onHostChanged();
	}

	public void sendBiteObject(Object o) {
		connection.sendBiteObject(o);
	}

	/**
	 * Runs on the caller's thread and only queues the object, so the control worker handles it
	 * later in arrival order.
	 */
	public void gotBiteObject(String sender, int type, boolean requested,
			Object o) {
		controlQueue.push(o);
	}

	/**
	 * Each routed packet becomes a new MediaPacket carrying the RTP data, the routing fields and
	 * the sequence number, so the worker never holds the object passed in. Media 0 goes to audio,
	 * 1 to video and 2 to data; any other value is dropped after the loss check.
	 */
	protected void routeByMedia(MediaPacket mp) {
		synchronized (mp) {

			// check packet headers to ensure no loss occurred
			connection.pktLossCalc.checkSeq(mp.seq, PandaConnection.KOALA_SSRC);
			if (mp.media == 0) {
				MediaPacket copy = new MediaPacket();
				copy.setBuffer(mp.getRTP(), 0, mp.getRTPLength(), mp.media,
						mp.proto, mp.destType, mp.destID, mp.panda);
				copy.seq = mp.seq;
				audioQueue.push(copy);
			} else if (mp.media == 2) {
				MediaPacket copy = new MediaPacket();
				copy.setBuffer(mp.getRTP(), 0, mp.getRTPLength(), mp.media,
						mp.proto, mp.destType, mp.destID, mp.panda);
				copy.seq = mp.seq;
				dataQueue.push(copy);
			} else if (mp.media == 1) {
				MediaPacket copy = new MediaPacket();
				copy.setBuffer(mp.getRTP(), 0, mp.getRTPLength(), mp.media,
						mp.proto, mp.destType, mp.destID, mp.panda);
				copy.seq = mp.seq;
				videoQueue.push(copy);
			}
		}
	}

	/**
	 * Only media 0 and 1 have buffers. After the count is reset, the reorder figure for that media
	 * is reported to the connection's listeners.
	 */
	public void resetPacketCount(int media) {
		packetBuffers[media].resetCount();
		if (media == 0) {
			connection.informPacketInfoListenersAboutAudioReordering(packetBuffers[media].getPacketReordered());
		} else if (media == 1) {
			connection.informPacketInfoListenersAboutVideoReordering(packetBuffers[media].getPacketReordered());
		}
	}

	/**
	 * Runs on the video worker. Only proto 0 packets are handled, and only once the shared decoder
	 * exists; all others are dropped here. Each packet is added to the reorder buffer for its
	 * media and SSRC, and whatever the buffer hands back is decrypted when video SRTP is on and
	 * posted to the decoder thread.
	 */
	final void decodeAndSend(MediaPacket mp) {
		DatagramPacket reorderedDatagram = null;
		int ssrc, seq;
		int media = mp.media;
		int destID = mp.destID;
		byte proto = mp.proto;
		byte[] array = mp.getRTP();
		int length = mp.getRTPLength();

		// make sure packet is not null
		if (array != null && length > 0) {
			DatagramPacket originalDatagram = new DatagramPacket(array, length);
			if (proto == 0) {
				if (PeerController.decoderReady
						&& PeerController.videoDecoder != null){
					// reorder the packets of this stream
					ssrc = RTP.getSSRC(array);
					short seqNumber = RTP.getSeqNumber(array);
					// The datagram passed on is the one get returns, not necessarily the one just
					// added; the null check below covers the case where nothing is handed back.
					packetBuffers[media].add(originalDatagram, seqNumber, ssrc);
					reorderedDatagram = packetBuffers[media].get(ssrc);

					seq = packetBuffers[media].getSeq(ssrc);

					if (videoSecure) {
						if (reorderedDatagram != null
								&& reorderedDatagram.getData() != null) {
							boolean isvideo = true;
							if (proto == 0)
								isvideo = false;
							int ret = SrtpManager.unprotectPacket(reorderedDatagram.getData(),
									reorderedDatagram.getLength(), audioEncryptIn,
									videoDecryptId, isvideo);
							// A non-positive length means unprotect failed. The buffer is rewound
							// for the next packet, and this packet is dropped.
							if (ret <= 0) {
								audioEncryptIn.position(0);
								Log.e(logTag,
										R.insert("", 116)
												+ reorderedDatagram.getLength());
								return;
							}
							// The buffer is rewound before reading so the copy starts at byte 0.
							// The result goes into an exactly sized array because the 2000-byte
							// buffers are reused for the next packet.
							audioEncryptIn.position(0);
							audioEncryptIn.get(audioEncryptOut, 0, ret);
							byte[] ndata = new byte[ret];
							System.arraycopy(audioEncryptOut, 0, ndata, 0, ret);
							reorderedDatagram = new DatagramPacket(ndata, ret);
						}
					}

					// Message.obtain takes a message from Android's pool, and the datagram travels
					// in obj.
					final Message m = Message.obtain();
					m.obj = reorderedDatagram;
					// A packet is posted only when seq is non-zero and checkSeq accepts it. With a
					// non-zero videoLossLimit, the current loss for the SSRC must also be below
					// the limit: a limit of 5 lets a loss of 4 through and drops a loss of 5. A
					// limit of 0 turns the loss check off.
					if (seq != 0) {
						if (packetBuffers[media].checkSeq(seq, ssrc)) {
                            if (app.videoLossLimit != 0) {
                                if (packetBuffers[media].getPacketLoss(ssrc) < app.videoLossLimit) {
                                    videoDecoder.getHandler().sendMessage(m);
                                }
                            }else{
                                videoDecoder.getHandler().sendMessage(m);
                            }
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Runs on the audio worker. A proto 0 packet is decrypted when audio SRTP is on and is
	 * forwarded only if media is 0 and either connection.audioAll is set or destType is 1. Packets
	 * with any other proto are forwarded unchanged.
	 */
	final void handleIncomingRtp(MediaPacket mp) {
		int media = mp.media;
		int destID = mp.destID;
		byte proto = mp.proto;
		DatagramPacket pkt = new DatagramPacket(mp.getRTP(), mp.getRTPLength());

		if (proto == 0) {
			int ssrc = RTP.getSSRC(mp.getRTP());
			int seq = RTP.getSeqNumber(mp.getRTP());

			// packets with this SSRC are forwarded without decryption
			if (ssrc == 80808080) {
				sendToHosts(pkt, media, proto, destID);
			} else {

				if (audioSecure) {
					if (pkt != null && pkt.getData() != null) {
						boolean isvideo = true;
						if (proto == 0)
							isvideo = false;
						int ret = SrtpManager.unprotectPacket(pkt.getData(), pkt.getLength(),
								audioDecryptIn, audioDecryptId, isvideo);
						// On unprotect failure the buffer is rewound and the packet dropped, as in
						// decodeAndSend.
						if (ret <= 0) {
							audioDecryptIn.position(0);
							Log.e(logTag,
									R.insert("", -47)
											+ pkt.getLength());
							return;
						}
						audioDecryptIn.position(0);
						audioDecryptIn.get(audioDecryptOut, 0, ret);
						byte[] ndata = new byte[ret];
						System.arraycopy(audioDecryptOut, 0, ndata, 0, ret);
						pkt = new DatagramPacket(ndata, ret);
					}
				}

				if (media == 0){
					if (connection.audioAll) {
						sendToHosts(pkt, media, proto, destID);
					} else {
						if (mp.destType == 1)
							sendToHosts(pkt, media, proto, destID);
					}
				}
				}
		} else {
			// A packet of exactly 28 bytes is still forwarded but does not refresh lastPacketTime.
			if (pkt.getLength() != 28) { 
				lastPacketTime = new Date().getTime();
			}
			sendToHosts(pkt, media, proto, destID);
		}
	}

	/**
	 * Sends the bytes to every active host whose mediaType matches; audio hosts must also answer
	 * true to isReceiving(false). Video control packets (proto 1, media 1) are first passed to
	 * connection.checkRTCP, and when it reports a ping nothing is forwarded. Any exception stops
	 * the loop, is logged, and raises an event on the connection.
	 */
	final void sendToHosts(DatagramPacket pkt, int media, int proto, int destID) {
		try {
			// check it's not a ping from panda to clients
			if (pkt != null) {
				boolean isPing = false;
				if (proto == 1
						&& media == 1) {
					isPing = connection.checkRTCP(pkt.getData(), pkt.getOffset(),
							pkt.getLength(), proto, media);
				}

				if (isPing == false) {
					for (int i = 0; i < connection.mediaHostList.size(); i++) {
						MediaHost host = (MediaHost) connection.mediaHostList.get(i);
						if (host.mediaType == media
								&& (media != 0
										|| host.isReceiving(false))) {
							if (host.isActive())
								host.send(pkt.getData(), pkt.getOffset(), pkt.getLength(), proto);
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(logTag, R.insert("", -47));
			connection.notifyEvent(pandaName,
					PrivateChatManager.valueOf(120, ""));
		}
	}

	/**
	 * Data-worker path: no reordering and no decryption, straight to the matching hosts.
	 */
	final void sendDirect(MediaPacket mp) {
		int media = mp.media;
		int destID = mp.destID;
		byte proto = mp.proto;
		DatagramPacket pkt = new DatagramPacket(mp.getRTP(), mp.getRTPLength());
		sendToHosts(pkt, media, proto, destID);
	}

	/**
	 * Runs on the control worker and dispatches on the object's runtime type, taking the first
	 * branch that matches. Any exception, including one thrown by a listener, is caught at the
	 * bottom and logged.
	 */
	final void processMessage(Object o) {
		try {
			if (o instanceof BiteAck) {
				BiteSenderN.processAck((BiteAck) o);
			} else if (o instanceof String) {
				String[] parts = ((String) o).split("");
				if (parts[0].equals(R.insert("", 4))) {
					if (TorviTix.debugLog) Log.v(logTag, PrivateChatManager.valueOf(507, ""));
                    // The flag is set before controlThread is interrupted, so that thread can read
                    // it once it wakes.
                    closing = true;
					if (controlThread != null)
						controlThread.interrupt();
				}
                if( parts[0].equals(R.insert("", -21))){
                    // Check if it is connected
                    if (connection.hasMediaPeer())
                        lastPacketTime = new Date().getTime();
                    // If nothing has refreshed lastPacketTime for more than 120 000 ms, the remote
                    // participant flag is cleared; otherwise it is set. A log line is written only
                    // when the flag changes.
                    if ((new Date().getTime() - lastPacketTime) > 120 * 1000) {
                    	if (connection.remoteEVOParticipant) {
                            Log.i(logTag, new Date()
                                    + PrivateChatManager.valueOf(96, ""));
                        }
                    	connection.remoteEVOParticipant = false;
                    }
                    else {
                    	if (!connection.remoteEVOParticipant) {
                            Log.i(logTag, new Date()
                                    + PrivateChatManager.valueOf(18, ""));
                        }
                    	connection.remoteEVOParticipant = true;
                    }
                    
                    // set AVC participant
                    if (parts.length > 1) {
                    	connection.main.flagX = parts[1].equalsIgnoreCase(PrivateChatManager.valueOf(112, ""));
                    }
                    
                    if (parts.length > 2) {
                    }
                    
                    // A fourth field matching the expected value turns off receiving on the shared
                    // Clock; any other value leaves Clock unchanged.
                    if (parts.length > 3) {
                    	if (parts[3].equalsIgnoreCase(PrivateChatManager.valueOf(118, ""))) {
                    		Clock.setReceiving(false);
                    	}
                    }
                }
			} else if (o instanceof IMPresenceMob) {
                this.presence = (IMPresenceMob) o;
                final boolean is_me, is_mine;
                // me refers to the client phone, mine to the client account

                int userEmailId = 0;
                if (presence.user != null && app.getUserInfo() != null && presence.user.email != null
                        && !presence.user.email.contains("")) {
                    String[] splitEmail = presence.user.email.split("");
                    String subUserEmailId = splitEmail[0];
                    try {
                        userEmailId = new Integer(subUserEmailId);
                    }
                    catch (Exception ex) {}
                }
                is_me = (userEmailId != 0 && app.getUserInfo() != null &&
                        userEmailId == app.getUserInfo().userID);
                is_mine = (presence.user != null && app.getUserInfo() != null &&
                        presence.user.userID == app.getUserInfo().userID);

                // presence of other clients inside the current meeting
                if (!is_me && !is_mine && presence.meetingID > 0 && presence.meetingID == app.getMeetingIdOrNone()) {
                    // Another client's presence inside our current meeting counts as activity for
                    // the 120-second check.
                    lastPacketTime = new Date().getTime();
                }

                // A session-start mismatch for our own account is only logged.
                if (is_mine && !app.statusPresence.getSessionStart().equals(presence.started))
                	if (TorviTix.debugLog) Log.i(logTag, R.insert("",216) + app.statusPresence.getSessionStart() + PrivateChatManager.valueOf(68, "") + presence.started);

                ActivityHub.updatePresence(presence);

                // Only presence for our own account updates the time listener.
                if( connection.timeListener != null && is_mine)
                    connection.timeListener.updateTime(presence.timestamp);
            } else if (o instanceof LoginMobile) {
				if (connection != null) {
						app.getNetworkThread().handleLogin((LoginMobile) o);
				}
			} else if (o instanceof PandaInfo) {
				// While the network thread is stopping, server info is ignored and no flag is set.
				if (app.getNetworkThread().isStopping()) {
					if (TorviTix.debugLog) System.out.println(R.insert("",198));
				}
				else {
					if (TorviTix.debugLog) Log.i(logTag, R.insert("", 3));
					if (connection != null) {
						PandaInfo info = (PandaInfo) o;
						final String[] nameParts = info.pandaName.split("");
						// The first part becomes the server address. A second part, when present,
						// goes to setAudioVolume; otherwise the panda version does.
						app.setServerAddress(nameParts[0]);
						if (nameParts.length > 1)
							app.setAudioVolume(nameParts[1]);
						else
							app.setAudioVolume(info.pandaVersion);
						if (info.pandaTime != null && connection.timeListener != null)
							connection.timeListener.updateTime(info.pandaTime);

						// The subclass hook runs after the app has the new server details and
						// before flag 1 is pushed.
						onPandaInfo();

						stateFlags[1] = 1;
						app.updatePresenceBits(stateFlags);
					}
					if (connection != null) {
						stateFlags[1] = 1;
						app.updatePresenceBits(stateFlags);
					}
				}
			} else if (o instanceof Communities) {
                if (app.getNetworkThread().isStopping()) {
						if (TorviTix.debugLog) System.out.println(PrivateChatManager.valueOf(6, ""));
                } 
                else {
					if (TorviTix.debugLog) Log.i(logTag, R.insert("",118));
					if (TorviTix.debugLog) {
						Communities comunity = (Communities) o;

						for (int i = 0; i < comunity.communites.length; i++) {
							System.out.println(comunity.communites[i]);
						}
					}

					// Show communities
					ActivityHub.updateCommunities((Communities) o);
					stateFlags[2] = 1;
					app.updatePresenceBits(stateFlags);
				}
			} else if (o instanceof SubscribedCommunities) {
				if (TorviTix.debugLog) Log.i(logTag, PrivateChatManager.valueOf(282, ""));
				ActivityHub.updateSubscribedCommunities((SubscribedCommunities) o);
				stateFlags[3] = 1;
				app.updatePresenceBits(stateFlags);
			} else if (o instanceof Buddies) {
				if (TorviTix.debugLog) Log.i(logTag, R.insert("", 134));
				ActivityHub.updateBuddies((Buddies) o);
				stateFlags[4] = 1;
				app.updatePresenceBits(stateFlags);
			} else if (o instanceof Participant) {
				ActivityHub.updateParticipant((Participant)o);
			} else if (o instanceof Meeting) {
				ActivityHub.updateMeeting((Meeting) o);
				app.updateMeetingPeer((Meeting) o);
			} else if (o instanceof HostUpdate) {
			}

			else if (o instanceof BiteObjectIP) {
				// The bite is processed with the sender chosen from its address, not with this
				// object.
				BiteObjectIP mesg = (BiteObjectIP) o;
				BiteReciever.processBite(getBiteSender(mesg.address),
						mesg.bite, null, 0, false);

			} else if (o instanceof IMChatHistory) {					// chat history
				// Each chat in the history is pushed back onto the control queue behind anything
				// already waiting, so it passes through the IMChatSealed branch like a live
				// message.
				IMChatHistory history = (IMChatHistory)o;
				if (TorviTix.debugLog) Log.e(logTag, R.insert("", 258));
				for (Iterator i=history.chats.iterator(); i.hasNext(); ) {
					controlQueue.push(i.next());
				}
			} else if (o instanceof IMChatSealed) {
				// A sealed chat needs app.decryptCipher; without it the message is dropped. A
				// ClassNotFoundException while unsealing also drops it, and other failures reach
				// the outer catch.
				pendingChat = (IMChatSealed) o;
				
				Object payload;
				if(pendingChat.isSealed){
                    if (app.decryptCipher == null) {
                        if (TorviTix.debugLog) Log.i(logTag, PrivateChatManager.valueOf(-69,""));
                        return;
                    }
					sealedPayload = (SealedObject) pendingChat.IMObj;
					try {
						payload = sealedPayload.getObject(app.decryptCipher);
					} catch (ClassNotFoundException ex) {
						Log.e(logTag, PrivateChatManager.valueOf(196, "") + ex.getMessage());
						return;
					}
				} else {
					payload = pendingChat.IMObj;
				}
                if( payload instanceof String ){                       // string
                    String text;
                    UserMobile from;

                    // For text, both the body and the sender are unsealed with the same cipher, or
                    // used as they are when the chat is not sealed.
                    if( pendingChat.isSealed) {
                        if (app.decryptCipher == null) {
                            if (TorviTix.debugLog)
                                Log.i(logTag, PrivateChatManager.valueOf(106,""));
                            return;
                        }
                        sealedPayload = (SealedObject) pendingChat.IMObj;
                        text = (String) sealedPayload.getObject(app.decryptCipher);
                        sealedPayload = (SealedObject) pendingChat.from;
                        from = (UserMobile) sealedPayload.getObject(app.decryptCipher);
                    } else {
                        text = (String) pendingChat.IMObj;
                        from = (UserMobile) pendingChat.from;
                    }

                    connection.processChat(pendingChat, from, text);

                } else if (payload instanceof ProxyCommand) {
					if (TorviTix.debugLog) Log.i(logTag, R.insert("",106));
					// A proxy command is delivered only when a command listener is registered. For
					// a sealed chat, a null sealed sender leaves from as null.
					if (connection.commandListener != null) {
						UserMobile from = null;
						if(pendingChat.isSealed && app.decryptCipher != null) {
							sealedPayload = (SealedObject) pendingChat.from;
							if(sealedPayload != null)
								from = (UserMobile) sealedPayload.getObject(app.decryptCipher);
                        }else{
							from = (UserMobile)pendingChat.from;
						}
						connection.commandListener.onProxyCommand((ProxyCommand)payload, from);
					}
				} else if (payload instanceof Meeting) {
					if (TorviTix.debugLog) Log.d(logTag, PrivateChatManager.valueOf(248, ""));
					ActivityHub.updateMeeting((Meeting)payload);
					app.updateMeetingPeer((Meeting) payload);
				} else if (payload instanceof MeetingInvitation) {
					if (TorviTix.debugLog) Log.i(logTag, PrivateChatManager.valueOf(150, "")
							+ payload);
					ActivityHub.onMeetingInvitation((MeetingInvitation)payload);
				} else if (payload instanceof MeetingUpdate) {
					if (TorviTix.debugLog) Log.i(logTag, PrivateChatManager.valueOf( 5, "")
							+ payload);
					ActivityHub.onMeetingUpdate((MeetingUpdate)payload);
				} else if (payload instanceof XchangeCom) {
					ActivityHub.onXchangeCom((XchangeCom) payload);
				} else if (payload instanceof MeetingRequest) {
					if (TorviTix.debugLog) Log.e(logTag, PrivateChatManager.valueOf(180, "")+payload);
					ActivityHub.onMeetingRequest((MeetingRequest) payload);
				}
			} else if( o instanceof MeetingRequest)
			{
				if (TorviTix.debugLog) Log.e(logTag, PrivateChatManager.valueOf(107,"")+o);
				ActivityHub.onMeetingRequest((MeetingRequest) o);
			}
            else if (o instanceof ProxyAlive) {
                // A ProxyAlive answer makes the connection resend all of its panda info.
                connection.sendPandaAllInfo();
            }
            else if (o instanceof DBTransport) {
                ActivityHub.updateDatabase((DBTransport) o);
            }
            else if( o instanceof Vector<?>){
                dispatchVector((Vector<?>)o);
            }
            else if( o instanceof SecretKey && connection != null){
				if (app.getNetworkThread().isStopping()) {
					if (TorviTix.debugLog) System.out.println(PrivateChatManager.valueOf(731, ""));
				}
				else {
					app.setSessionKey((SecretKey) o);
					if (TorviTix.debugLog) Log.i(logTag, PrivateChatManager.valueOf(340, ""));
					stateFlags[0] = 1;
				}
			}
		} catch (Exception ex) {
			Log.i(logTag, R.insert("", 240));
			ex.printStackTrace();
		}
	}

	/**
	 * Handles only vectors whose first element equals the expected marker. The marker is removed
	 * in place, so the caller's vector loses one element, and the rest is passed on. Null or empty
	 * vectors are ignored.
	 */
	private final void dispatchVector(Vector<?> v) {
		if(v != null && v.size() >= 1){
			if( v.get(0).equals(PrivateChatManager.valueOf(154, ""))){
				v.remove(0);
				ActivityHub.updateFromVector(v);
			}
		}
	}

	public String getPeerName() {
		return peerName;
	}

	/**
	 * Returns true when a 34-byte buffer starts with one of the two recognized first bytes, and
	 * false for any other length or first byte, or when an exception escapes. In both recognized
	 * cases the whole buffer is resent unchanged.
	 */
	public boolean handleUdpCommand(byte buffer[], int len) {
		DatagramPacket outMP;
        boolean isUdpCommand = true;
		byte[] dataSend=new byte[len];
		// only 34-byte commands are handled; byte 5 holds the length of the string starting at byte 6
		if(len == 34){
		 try {
				System.arraycopy(buffer, 0, dataSend, 0, len);
				if(dataSend[0] == -121){
					// Byte 5 gives the host string length n, and the string occupies bytes 6 to
					// 5+n; with n = 9, bytes 6 to 14 are read. A negative n, or an n above 28,
					// throws, and the method returns false.
					byte[] tempMP =new byte [dataSend[5]];
					for(int j=6;j<(dataSend[5]+6);j++)
					{
					tempMP[j-6]=dataSend[j];
					}
					String mp=null;
					try{
						mp = new String(tempMP);

					}
					catch(Exception e)
					{
						Log.e(logTag,PrivateChatManager.valueOf(294, "")
								+ mp);
						return isUdpCommand;
					}
					 if(mp!=null)
					 {
						 InetAddress tempAddress=null;
						try{
							// A failed lookup is logged and returns true, so the buffer still
							// counts as a command.
							tempAddress = InetAddress.getByName(mp);
						}
						catch (Exception e) {
							Log.e(logTag,PrivateChatManager.valueOf(294, "")
									+ mp);
							return isUdpCommand;
						}
							outMP = new DatagramPacket(dataSend, dataSend.length);
							outMP.setAddress(tempAddress);
							outMP.setPort(PandaConnection.getOutBoundPort());
						    // A host containing the expected substring is only logged, never sent
						    // to.
						    if(mp.contains( PrivateChatManager.valueOf(280, "")))
							{
								if (TorviTix.debugLog)
									Log.i(logTag, R.insert("",175));
							}
						    else
						    {
						    	// The send goes to the outbound port through the UDP peer
						    	// controller's socket. A NoRouteToHostException is ignored, and
						    	// the method still returns true.
						    	try{
                        connection.udpPeerController.socket.send(outMP);
						    	}
						    	catch(NoRouteToHostException e)
						    	{

						    	}
						    }
					 }
				}
				else if(dataSend[0]==-45) // a port string follows the first string
				{
					// Byte 5 still gives the first string length n, byte 6+n gives the port string
					// length m, and the port digits sit at bytes 7+n to 6+n+m. For example, n = 9
					// and m = 4 read bytes 16 to 19.
					byte[] tempMP =new byte [dataSend[dataSend[5]+6]];
					for(int j=(dataSend[5]+7);j<((dataSend[dataSend[5]+6])+7)+dataSend[5];j++)
					{
					tempMP[j-(dataSend[5]+7)]=dataSend[j];
					}
					 String mp = new String(tempMP);
					 // A non-numeric port throws, and the method returns false.
					 int port = Integer.parseInt( mp );
					 outMP = new DatagramPacket(dataSend,dataSend.length);
					 // InetAddress.getByName(null) yields the loopback address, so this packet
					 // goes to a local port.
					 outMP.setAddress(InetAddress.getByName(null));
					 outMP.setPort(port);
					 connection.udpPeerController.socket.send(outMP);


				}
				else
				{
					isUdpCommand= false;
				}
		} catch (Exception ex) {
			ex.printStackTrace();
			isUdpCommand= false;
			}
		}
	 else
	 {
		 isUdpCommand= false;
	 }
		return isUdpCommand;
	}
	
	/**
	 * Starts the four workers, then loops on nextMessage until running is cleared or a timeout
	 * check breaks out. Media packets go to routeByMedia, and every other non-null object goes to
	 * the control queue.
	 */
	public void run() {

		setName(R.insert("",202));
		if (TorviTix.debugLog) Log.i(logTag, R.insert("",665) + pandaName + R.insert("",94) + peerName);

		new Worker(audioQueue, 0).start();
		new Worker(videoQueue, 1).start();
		new Worker(dataQueue, 2).start();
		new Worker(controlQueue, -10).start();

		boolean close_reason = false; // timeout
		while (running) {
			try {
				Object o = nextMessage();

				if (o == null)
					continue;
				else if (o instanceof String) {
					String s = (String) o;
					// This string only checks the contact timer. If the elapsed time, in whole
					// seconds, is within maxSecondsWithoutContact, the loop continues; with a
					// limit of 30, 30 999 ms still passes and 31 000 ms sets close_reason. Once
					// set, close_reason stays true, so later objects no longer refresh
					// lastContactTime.
					if (s.compareToIgnoreCase(R.insert("", 33)) == 0) {
						if (lastContactTime == 0)
							lastContactTime = new Date().getTime();
						if ((new Date().getTime() - lastContactTime) / 1000 <= connection.maxSecondsWithoutContact)
							continue;
						close_reason = true;
					}
					
					// This string ends the loop with an event quoting twice the contact limit,
					// unless the network thread is already stopping.
					if (s.compareToIgnoreCase( PrivateChatManager.valueOf(5, ""))==0 && !app.getNetworkThread().isStopping()) {
						connection.notifyEvent(
								pandaName,
								PrivateChatManager.valueOf(147, "")
										+ connection.maxSecondsWithoutContact * 2
										+ R.insert("",6) );
						break;
					}
				}
				if (o != null && close_reason == false)
					lastContactTime = new Date().getTime();
				else if (pandaName.equalsIgnoreCase(R.insert("",90))) {
					if (lastContactTime == 0)
						lastContactTime = new Date().getTime();
					
					long irecuSinceLastCom = (new Date().getTime() - lastContactTime) / 1000;
					if (irecuSinceLastCom > connection.maxSecondsWithoutContact
							&& !app.getNetworkThread().isStopping()) {
						connection.notifyEvent( pandaName, PrivateChatManager.valueOf(3, "")
										+ irecuSinceLastCom
										+ PrivateChatManager.valueOf(4, "") );
						break;
					}
				}

				// media packets are routed to their queues, other objects go to the control queue
				if (o instanceof MediaPacket) {
					MediaPacket mp = (MediaPacket) o;
					routeByMedia(mp);
				} else
					controlQueue.push(o);
				
			} catch (Exception ex) {
				Log.e(logTag, R.insert("",-78));
				ex.printStackTrace();
			}
		}

		if (TorviTix.debugLog) Log.i(logTag, PrivateChatManager.valueOf(274, "") + pandaName + PrivateChatManager.valueOf(75, "") + peerName);
	
		// The hook runs before the workers are stopped, so they may still be handling queued items
		// meanwhile. Each stopToken is queued behind pending items, so those items are processed
		// first.
		onStop();

		audioQueue.push(stopToken);
		videoQueue.push(stopToken);
		dataQueue.push(stopToken);
		controlQueue.push(stopToken);

	}

    /**
     * onStart runs before running is set and the thread starts, so the loop sees running as true
     * on its first check.
     */
    protected void startPeer() {
		onStart();
		running = true;
		start();
	}

	/**
	 * Resets the SRTP session and both secure flags first, so a null meeting or an inactive
	 * SrtpManager leaves both media unencrypted. Each media with non-empty key material gets a
	 * decrypt and an encrypt context from cryptoIdCounter, both initialised with that key as both
	 * inputs, plus its 2000-byte work buffers.
	 */
	public void prepareMeetingKeys(Meeting meet) {
		SrtpManager.resetSession();
		audioSecure = false;
		videoSecure = false;
		if (meet != null && SrtpManager.isActive() == true) {
			audioCipher = SrtpManager.buildKeyMaterial(meet, 0);
			if (audioCipher != null && audioCipher.length > 0) {
				audioDecryptId = cryptoIdCounter++;
				audioEncryptId = cryptoIdCounter++;
				audioCipherLen = audioCipher.length;
				audioDecryptIn = ByteBuffer.allocateDirect(2000);
				audioDecryptIn.order(ByteOrder.nativeOrder());
				audioDecryptOut = new byte[2000];
				SrtpManager.initializeClient(audioCipher, audioCipher, audioCipherLen,
						audioCipherLen, audioDecryptId, false);
				SrtpManager.initializeClient(audioCipher, audioCipher, audioCipherLen,
						audioCipherLen, audioEncryptId, true);
				audioSecure = true;
			}

			videoCipher = SrtpManager.buildKeyMaterial(meet, 1);
			System.out.println(PrivateChatManager.valueOf(296, "") + videoCipher);
			if (videoCipher != null && videoCipher.length > 0) {
				videoDecryptId = cryptoIdCounter++;
				videoEncryptId = cryptoIdCounter++;
				videoCipherLen = videoCipher.length;
				audioEncryptIn = ByteBuffer.allocateDirect(2000);
				audioEncryptIn.order(ByteOrder.nativeOrder());
				audioEncryptOut = new byte[2000];
				SrtpManager.initializeClient(videoCipher, videoCipher, videoCipherLen,
						videoCipherLen, videoDecryptId, false);
				SrtpManager.initializeClient(videoCipher, videoCipher, videoCipherLen,
						videoCipherLen, videoEncryptId, true);
				videoSecure = true;
			}
		}
	}
	
	public void setControlThread(Thread t) {
		controlThread = t;
	}
	
	/**
	 * Clears running so run leaves its loop at the next check after nextMessage returns.
	 * onPeerClosed runs on a new thread so this caller does not wait for it. setHost(null)
	 * triggers onHostChanged, and the shared state flags are cleared for every instance.
	 */
	public void stopPeer() {
        if (TorviTix.debugLog) Log.i(logTag, R.insert("",272) + pandaName + R.insert("",275));
		running = false;
		lastContactTime = 0;
		new Thread() {
			@Override
			public void run() {
				onPeerClosed(peerId);
			}
		}.start();
		setHost(null);
		resetStateFlags();
	}
	
	public int getPeerId() {
		return peerId;
	}
}
