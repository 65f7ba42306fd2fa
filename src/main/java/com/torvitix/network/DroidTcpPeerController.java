/*
 * Keeps a TCP link to one peer over up to three sockets: a primary socket opened in the
 * constructor, a secondary socket to currentName opened on a host change, and a media socket
 * opened once more than one peer is known. Each socket gets a TCPWorker thread that reads Java
 * objects (primary and secondary) or length-prefixed raw frames (media) and pushes the results
 * onto sendQueue, which nextMessage pops. Outgoing items go from queuePacket onto outQueue, where
 * a PacketSender thread pops them and passes them to sendFrame, which writes raw media frames
 * itself or delegates to writePacket. The outQueue length drives the congested flag and bitrate
 * cuts, and the read and write paths share one failure counter that reports through
 * connection.notifyEvent after repeated IO errors.
 */
package com.torvitix.network;

import android.util.Log;

import com.draberio.torvitix.client.network.KoalaPacketToSend;
import com.torvitix.BitrateController;
import com.torvitix.R;
import com.torvitix.ResourceLookup;
import com.torvitix.TorviTix;

import edu.taldetor.hep.panda.im.Bite;
import edu.taldetor.hep.panda.media.MediaPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

/**
 * All sockets use 65000-byte buffers, Nagle disabled and a 10 second linger on close.
 */
public class DroidTcpPeerController extends PeerController {
	protected ObjectOutputStream primaryOutput;
	protected ObjectInputStream primaryInput;
	protected Socket primarySocket;
	protected int localPort;
	protected ObjectOutputStream secondaryOutput;
	protected ObjectInputStream secondaryInput;
	protected Socket secondarySocket;
	/**
	 * Set only in connectMedia; sendFrame writes length-prefixed frames directly to it and
	 * synchronizes on it so frames from different threads do not interleave.
	 */
	protected OutputStream mediaRawOutput; // raw output (bypasses serialization of byte[])
	protected OutputStream mediaOutput;
	protected InputStream mediaInput;
	protected Socket mediaSocket;
	TCPWorker primaryWorker;
	TCPWorker secondaryWorker;
	TCPWorker mediaWorker;
	public PacketSender sender;
	/** Time in ms it can take for the socket to connect */
	private int connectTimeout = 10 * 1000;
	final int connectTimeoutMs = 5 * 1000;
	final int readTimeoutMs = 20 * 1000;
	/** The last raw media packet read from the peer */
	byte[] readBuffer = new byte[24000];
	/** The queue holding messages into this peer */
	WorkQueue sendQueue = new WorkQueue(); 
	/**
	 * Cleared by each new PacketSender and set by its requestStop; queuePacket only restarts a
	 * dead sender while this is false.
	 */
	protected boolean stopped=false;
	/**
	 * Shared by all workers: each new TCPWorker clears it and any worker's requestStop sets it, so
	 * stopping one worker also blocks queuePacket from restarting the others.
	 */
	protected boolean stopping=false;
	/**
	 * Set by queuePacket when outQueue holds more than 100 items and cleared when it holds fewer
	 * than 50; while set, PacketSender drops byte[] packets whose media field is 1.
	 */
	protected boolean congested=false;
	/**
	 * Millisecond timestamp of the last congestion check in queuePacket; starting at 0 makes the
	 * first check see a very large age.
	 */
	protected long lastCongestionCheck=0;
	/**
	 * Created only after the primary socket connects, so it stays null if the constructor fails.
	 */
	public WorkQueue outQueue;
	/** True if this peers maintains a media channel */
	protected boolean mediaConnected = false;
	/**
	 * Set when outQueue reaches exactly 10 items and cleared after each uncongested send; while
	 * set, reaching 50 items only logs instead of cutting the bitrate.
	 */
	private boolean backlogWarned=false;

	private boolean disconnectNotified = false;
	/**
	 * Counts IO failures from readPacket, sendFrame, writePacket and the media reader together;
	 * with retryLimit 10 the 11th failure fires one notifyEvent, then resets to 0, and
	 * disconnectNotified blocks further counting until onStart or a new controller resets it.
	 */
	private int failureCount = 0;
	/** Number of failures tolerated before the disconnect is reported */
	final int retryLimit=10;
	/**
	 * Only decremented, down to 0, when queuePacket runs while outQueue is null; it affects
	 * logging only.
	 */
	int idleRetries=5;
	
	/**
	 * Connects synchronously, waiting up to connectTimeout; on any exception the fields after the
	 * failing step stay null and the sender is stopped if it had been created.
	 */
	public DroidTcpPeerController(int port, int peerPort,
	                PandaConnection connection, String peerName) {
		super(port, peerPort, connection, peerName);
		super.pandaName = ResourceLookup.valueOf(170, "");
		try {
			primarySocket = new Socket();
			primarySocket.setTcpNoDelay(true);
			primarySocket.setReceiveBufferSize(65000);
			primarySocket.setSendBufferSize(65000);
			primarySocket.setSoLinger(true, 10);
			// Reads on the primary socket then time out every 10 seconds, which readPacket treats
			// as normal so the worker loop can check its running flag.
			primarySocket.setSoTimeout(connectTimeout);
			primarySocket.connect(new InetSocketAddress(peerName,
			                port), connectTimeout);
			if (primarySocket != null) {
				primaryOutput = new ObjectOutputStream(
				                primarySocket.getOutputStream());
				primaryInput = new MessageInputStream(
				                primarySocket.getInputStream());
				closing = true;
				Log.i(logTag, ResourceLookup.valueOf(102, ""));

				this.localPort = primarySocket.getLocalPort();
				// The reader starts before outQueue and sender exist; it only touches sendQueue,
				// which the field initializer already created.
				this.primaryWorker = new TCPWorker(false,false);
				primaryWorker.start();
				outQueue = new WorkQueue();
				sender=new PacketSender(outQueue);
				startPeer();
				// Resets the failure state so a fresh connection can report a new disconnect.
				disconnectNotified = false;
				failureCount = 0;
			}
		} catch (java.net.SocketException e) {
			if (sender!=null)
			    sender.requestStop();
		} catch (IOException e) {
			if (sender!=null)
			    sender.requestStop();
		} catch (Exception e) {
			e.printStackTrace();
			if (sender!=null)
			    sender.requestStop();
		}
	}
	/**
	 * Read packet from this peer
	 * 
	 * @param secondary
	 * @return The new packet
	 */
	protected Object readPacket(boolean secondary) {
		// Returns null when the chosen stream is absent, on a timeout or on any error, and the
		// calling TCPWorker skips null results.
		ObjectInputStream ois = secondary ? secondaryInput : primaryInput;
		if (ois != null)
			try {
				Object packet = ois.readObject();
				// A serialized byte[] is parsed into a MediaPacket, and its length is added to the
				// connection's received-byte counter.
				if (packet instanceof byte[]) {
					readBuffer = (byte[]) packet;
					MediaPacket mp = new MediaPacket();
					mp.readBuffer(readBuffer, readBuffer.length);
					packet = mp;

					connection.totalPacketSizeRcv += readBuffer.length;
					// The counter wraps to 0 once it reaches 2^32 (4294967296) bytes.
					if (connection.totalPacketSizeRcv >= 0x100000000L)
						connection.totalPacketSizeRcv = 0;
				}
				if (packet instanceof Bite) {
					// Tags the Bite with the host it came from: peerName for the primary socket,
					// currentName for the secondary one.
					packet = new BiteObjectIP(((!secondary) ? peerName : currentName),
					                (Bite) packet);
				}
				return packet;
			} catch (java.net.SocketTimeoutException s) {
				// timeouts are ok
			} catch (StreamCorruptedException e) {
				System.out.println(ResourceLookup.valueOf(78, ""));
				try {
					// Each error path sleeps one second because the worker calls readPacket again
					// immediately, so a broken stream would otherwise spin.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			} catch (IOException e) {
				System.out.println(R.insert(
				                "", 79));
				if (!disconnectNotified) { // avoid clutter in case of multiple failures
					failureCount++;
					if (failureCount > retryLimit){
						failureCount = 0;
						// The message embeds maxSecondsWithoutContact doubled by the shift, so a
						// value of 30 appears as 60.
						connection.notifyEvent(pandaName,
						                ResourceLookup.valueOf(118, "")
						                                + (connection.maxSecondsWithoutContact << 1)
						                                + ResourceLookup.valueOf(186, ""));
						disconnectNotified = true;
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			} catch (Exception e) {
				System.out.println(ResourceLookup.valueOf(2209, ""));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		return null;
	}

	/**
	 * Stop the secondary TCP socket and network readers
	 */
	protected void closeSecondary() {
		try {
			// Acts only when a secondary worker was started; the worker is flagged first so that
			// when closing the streams and socket ends its blocked read, its loop exits instead of
			// retrying.
			if (secondaryWorker != null) {
				secondaryWorker.requestStop();
				if (secondaryOutput != null)
					secondaryOutput.close();
				if (secondaryInput != null)
					secondaryInput.close();
				if (secondarySocket != null)
					secondarySocket.close();
				secondarySocket = null;
				if (TorviTix.debugLog)
					System.out.println(R.insert(
								"",
								6));
			}
		} catch (Exception e) {
			System.out.println(ResourceLookup.valueOf(3,
			                ""));
			e.printStackTrace();
		}
	}

	@Override
	protected Object nextMessage() {
		try {
			// Returns the next item pushed by a TCPWorker, or null if pop is interrupted.
			Object msg = sendQueue.pop();
			return msg;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sentinel compared by identity; requestStop pushes it so a sender waiting in pop wakes and
	 * returns even though running was already cleared.
	 */
	static final Object stopToken2 = new Object();

	/**
	 * Drains outQueue on its own thread; the constructor starts the thread itself, so creating one
	 * is enough to begin sending.
	 */
	public class PacketSender extends Thread
    {
            boolean running=false; 
            WorkQueue queue;
            byte[] rawBytes;
            Object current;
            PacketSender(WorkQueue queue)
            {
                    this.queue=queue; 
                    stopped=false;
                    running=true; 
                    start();
            }
          
            public void run()
            {
                    setName(ResourceLookup.valueOf(5,"")+peerName+""+peerType+""+localPort);
                    try {
                            while (running)
                            {
                                    new Object();
                                    Object o=queue.pop();
                                    // The sentinel ends run at once, dropping nothing else because
                                    // it is pushed after running is cleared.
                                    if (o==stopToken2) return;
                                    else current=o; 
                                    if (current!=null)
                                    {
                                    		/* If congested, only allow audio packets to be sent */
                                            if (congested && ((KoalaPacketToSend) current).packet instanceof byte[]){
                                            	rawBytes=(byte[])((KoalaPacketToSend) current).packet;
                                                 byte[] packetToSend = rawBytes;
                                                 MediaPacket mp = new MediaPacket();
												 mp.readBuffer(packetToSend, packetToSend.length);
                                            	if (TorviTix.debugLog){
                                                	System.out.println(ResourceLookup.valueOf(69,"")+congested);
                                            	}
                                            	// Packets with media 1 are dropped while congested;
                                            	// all others are still sent.
                                            	if (mp.media == 1){
                                            		if (TorviTix.debugLog){
                                                		System.out.println(R.insert(
                                                					"",
                                                					95));
                                            		}
                                            	}else{
                                                    sendFrame(((KoalaPacketToSend) current).isMedia,(byte[]) ((KoalaPacketToSend) current).packet);
                                            	}
                                            } else {
                                            	sendFrame(((KoalaPacketToSend) current).isMedia,(byte[]) ((KoalaPacketToSend) current).packet);
                                            	// A completed uncongested send clears the backlog
                                            	// warning, re-enabling the bitrate cut at the
                                            	// 50-item mark in queuePacket.
                                            	backlogWarned = false;
                                            }
                                    }
                            }
                    }
                    catch (InterruptedException e) {e.printStackTrace();} 
                    
            }

            public void requestStop()
            {
                    // Setting stopped keeps queuePacket from creating a replacement sender.
                    stopped=true; 
                    Date now=new Date();
                    if (TorviTix.debugLog) System.out.println(now+ResourceLookup.valueOf(154,"")+peerName+""+peerType+""+localPort+R.insert("",143));
                    running=false;
                    queue.push(stopToken2);
                    
            }
    }
 

	@Override
	public void onStop() {
		// Readers are flagged first, then streams and sockets are closed so blocked reads fail and
		// the worker loops end; the sender is stopped last after pending inbound items are
		// discarded.
		try {
			if (primaryWorker != null)
				primaryWorker.requestStop();
			closeSecondary();
			closeMedia();
			// Detaches this controller from the connection so it is no longer used for new
			// traffic.
			connection.tcpPeerController = null;

			if (primaryOutput != null)
				primaryOutput.close();
			if (primaryInput != null)
				primaryInput.close();
			if (primarySocket != null) {
				primarySocket.close();
			}
			if (sendQueue != null) {
				sendQueue.items.clear();
			}
			if (sender!=null)
			        sender.requestStop();
			if (TorviTix.debugLog) 
				Log.i(logTag, ResourceLookup.valueOf(246,
				                ""));
		} catch (Exception e) {
			Log.e(logTag, ResourceLookup.valueOf(78, ""));
			e.printStackTrace();
		}
	}

	public void closeMedia() {

		try {

			// Like closeSecondary, does nothing unless a media worker was started.
			if (mediaWorker != null) {
				mediaWorker.requestStop();
				if (mediaRawOutput != null) {
					mediaRawOutput.close();
				}
				if (mediaInput != null) {
					mediaInput.close();
				}
				if (mediaSocket != null)
					mediaSocket.close();
				mediaSocket = null;
				if (TorviTix.debugLog)
				    Log.i(logTag, R.insert("",
							264));
			}
		} catch (Exception e) {
			Log.e(logTag, ResourceLookup.valueOf(140,
			                ""));
			e.printStackTrace();
		}
	}

	/**
	 * Sends raw data for each packet directly on the port instead of embedding
	 * it in a serialized Java Object for faster transport Sends the frame
	 * length as 2 byte value, followed the byte sequence in the MediaPAcket
	 */
	protected void sendFrame(boolean isMedia, byte[] packet) {
		try {
			// Media goes raw only once connectMedia has set mediaConnected and created
			// mediaRawOutput; before that media falls through to writePacket.
			if (isMedia && mediaConnected) {		// Send Media efficiently as a raw byte[]
				if (mediaRawOutput != null) {
					byte[] rawPackets = packet;
					byte[] rawPacketsBytes = new byte[rawPackets.length + 2];
					// The length is written big-endian in two bytes: a 300-byte packet gives 0x01,
					// 0x2C followed by 300 bytes, 302 in total; the receiving TCPWorker discards
					// frames whose length exceeds 1500.
					rawPacketsBytes[0] = (byte) ((rawPackets.length >> 8) & 0x00ff);
					rawPacketsBytes[1] = (byte) (rawPackets.length & 0x00ff);
					System.arraycopy(rawPackets, 0, rawPacketsBytes, 2,
							rawPackets.length);

					synchronized (mediaRawOutput) {
						mediaRawOutput.write(rawPacketsBytes);
						mediaRawOutput.flush();
					}
				}
			} else {		// Send everything else
				// isMedia is passed as writePacket's secondary flag, so media sent before the
				// media channel is up goes to the secondary stream when that socket exists,
				// otherwise to the primary one.
				writePacket(isMedia, packet);
			} 

		} catch (java.net.SocketException e) {
			// SocketException is caught before IOException, so it is printed but not counted
			// toward the failure limit.
			e.printStackTrace();
		} catch (IOException e) {
			if (TorviTix.debugLog) {
				System.out.println(ResourceLookup.valueOf(160,""));
			}
			if (!disconnectNotified) { // avoid clutter in case of multiple failures
				failureCount++;
				if (failureCount > retryLimit){
					failureCount = 0;
					connection.notifyEvent(pandaName, R.insert(
									"", 22)
									+ (connection.maxSecondsWithoutContact << 1)
									+ R.insert("", 2419));
					disconnectNotified = true;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	/**
	 * Reads one socket in a loop until requestStop clears running; reads that time out let the
	 * loop recheck the flag.
	 */
	class TCPWorker extends Thread {
		Object received;
		boolean secondary = false;
		boolean media = false;
		boolean running = true;

		TCPWorker(boolean secondary,boolean media) {
			this.secondary = secondary;
			this.media=media;
			stopping=false;
		}
		public void requestStop() {
			stopping = true;
			Date now=new Date();
			if (TorviTix.debugLog) System.out.println(now+R.insert("",-3)+peerName+""+peerType+""+localPort+ResourceLookup.valueOf(52,"")+R.insert("",172)+media);

			running = false;
		}

		/**
		 * Set while buffer still holds unparsed bytes after a complete frame, so the next pass
		 * parses them without reading.
		 */
		boolean incomplete=false;
		/**
		 * Number of unparsed bytes in buffer starting at offset.
		 */
		int bytesRead=0;
		/**
		 * Start of the next unparsed frame inside buffer.
		 */
		int offset=0;
		byte[] buffer=new byte[65000];
		byte[] tempBuffer = new byte[65000];
		/**
		 * Set when a partial frame was moved to the start of buffer; the next read goes to
		 * tempBuffer and is appended after those leftoverLength bytes.
		 */
		boolean hasLeftover=false;
		int leftoverLength = 0;
		@Override
		public void run() {
			setName(media + ResourceLookup.valueOf(6, "") + (secondary ? R.insert("", 186)
			                : ResourceLookup.valueOf(6, "")));
			while (running) {
				if (media){
					// The media worker polls once a second until connectMedia has set the input
					// stream.
					if (DroidTcpPeerController.this.mediaInput==null) {
						if (TorviTix.debugLog) System.out.println(ResourceLookup.valueOf(3, ""));
						try {
							Thread.sleep(1000);
						}catch(InterruptedException e) {
							e.printStackTrace();
						}
					}else {
						MediaPacket pack = new MediaPacket();
						if (!incomplete) {
							try {
								if (hasLeftover) {
								    // Appends new data after the kept partial frame: 3 leftover
								    // bytes plus a 500-byte read give bytesRead 503.
								    bytesRead = mediaInput.read(tempBuffer);
								    System.arraycopy(tempBuffer, 0, buffer, leftoverLength, bytesRead);
								    bytesRead = leftoverLength + bytesRead;
								    hasLeftover = false;
							    } else {
							    	bytesRead = mediaInput.read(buffer);
							    }
								connection.totalPacketSizeRcv += bytesRead;
								if (connection.totalPacketSizeRcv >= 0x100000000L)
									connection.totalPacketSizeRcv = 0;
							} catch (java.net.SocketTimeoutException s) {
								// timeouts are ok
								continue;
							} catch (IOException e) {
								System.out.println(ResourceLookup.valueOf(833, ""));
								if (!disconnectNotified) { // avoid clutter in case of multiple failures
									failureCount++;
									if (failureCount > retryLimit){
										failureCount = 0;
										connection.notifyEvent(pandaName, ResourceLookup.valueOf(-2, "")
										                + (connection.maxSecondsWithoutContact << 1)
										                + ResourceLookup.valueOf(513, ""));
										disconnectNotified = true;
									}
								}
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ie) {
									ie.printStackTrace();
								}
								continue;
							} catch (Exception e) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ie) {
									ie.printStackTrace();
								}
								continue;
							}
							// End of stream resets all parse state and waits a second before
							// reading again.
							if (bytesRead == -1) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								incomplete= false;
								hasLeftover = false;
								offset=0;
								continue;
							}
						}
						// buffer[offset+0] and buffer[offset+1] contain the length
						int len = ((buffer[offset+0] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
						// A length above 1500 is treated as lost framing: everything buffered is
						// discarded and parsing restarts with the next read.
						if (len > 1500) {
							incomplete = false;
							hasLeftover = false;
							offset = 0;
							continue;
						}
						// The frame is not fully received yet, so the remaining bytes are moved to
						// the start of buffer to be completed by the next read.
						if (len > bytesRead - 2) {
							System.arraycopy(buffer, offset, buffer, 0, bytesRead);
						    incomplete = false;
						    hasLeftover = true;
						    leftoverLength = bytesRead;
						    offset = 0;
						    continue;
						}
						// More data follows this frame: with 710 bytes holding frames of 300 and
						// 406, the first pass parses 300, leaving offset 302 and bytesRead 408;
						// the next pass parses 406 and, as 408 equals 406 + 2, resets offset to 0.
						if (bytesRead != len + 2) {
							incomplete = true;
							pack.readBuffer(buffer, offset + 2, len);
							offset += len + 2;
							bytesRead -= (len + 2);
						} else {
							pack.readBuffer(buffer, offset + 2, len);
							offset = 0;
							incomplete = false;
						}
						received=pack;
					}
				} else {
	
					received = readPacket(secondary);
					if (received == null) continue;
				}
			
				// Logs once when the inbound queue reaches exactly 20 and drops the whole queue
				// once it exceeds 50, so a stalled consumer loses messages instead of growing
				// memory.
				if (sendQueue != null && received != null) {
					sendQueue.push(received);
					int count=sendQueue.size();
					if (count==20)
					{
						Date now=new Date();
						if (TorviTix.debugLog) System.out.println(now+""+peerName+""+peerType+""+localPort+R.insert("",315)+count);
					}
					if (count>50)
					{
						Date now=new Date();
						if (TorviTix.debugLog) System.out.println(now+""+peerName+""+peerType+""+localPort+ResourceLookup.valueOf(4,"")+count); 	
						sendQueue.clear();
					}
				}else {
				Date now=new Date();
				if (received == null){
					if (TorviTix.debugLog) System.out.println(now+""+peerName+R.insert("",315));
				    try {
					    Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace(); 
					}
				}
				}
			}
			if (TorviTix.debugLog) 	System.out.println(R.insert("",25)+peerName+""+peerType+""+localPort+R.insert("",106)+ResourceLookup.valueOf(81,"")+media);

		}

	}

	@Override
	public boolean isIOS() {
		return false;
	}

	@Override
	protected void onPandaInfo() {
		// Opens the media channel once more than one peer is counted; connectMedia sets
		// mediaConnected right after connecting, so later calls do not reconnect.
		if (connection.main.getPeerCount() > 1 && !mediaConnected) {
			connectMedia();
		}
	}

	@Override
	protected void onStart() {
		disconnectNotified = false;
		failureCount = 0;
	}

	@Override
	public void onPeerClosed(int code) {
		onStop();
	}

	/**
	 * Besides queueing, acts as a watchdog: it replaces a dead sender or dead primary or media
	 * worker unless the matching stop flag is set.
	 */
	public void queuePacket(Object p)
	{
		if (sender!=null && !(sender.isAlive()) && !stopped)
		{
			Date now=new Date();
			if (TorviTix.debugLog) System.out.println(now+R.insert("",216)+peerName+""+peerType+""+localPort+ResourceLookup.valueOf(5,""));
			sender=new PacketSender(outQueue);
		}	
		if (primaryWorker!=null && !(primaryWorker.isAlive()) && !stopping)
		{
			Date now=new Date();
			if (TorviTix.debugLog) System.out.println(now+R.insert("",10)+peerName+""+peerType+""+localPort+R.insert("",242));
			primaryWorker=new TCPWorker(false,false);
			primaryWorker.start();	
		}
		if (mediaWorker!=null && !(mediaWorker.isAlive()) && !stopping)
		{
			Date now=new Date();
			if (TorviTix.debugLog) System.out.println(now+ResourceLookup.valueOf(116,"")+peerName+""+peerType+""+localPort+ResourceLookup.valueOf(322,""));
			mediaWorker=new TCPWorker(false,true);
			mediaWorker.start(); 
		}
		if (outQueue!=null)
		{
			outQueue.push(p);
			int count=outQueue.size();
			// Thresholds are checked after the push, so the exact values 10 and 50 fire only as
			// the queue grows through them.
			if (count<50)
			{
					congested=false;
			}
			if (count==10)
			{	
					backlogWarned=true;
			}
			// At 50 items with no recent warning, a first check (age over 20 seconds, as with
			// lastCongestionCheck still 0) only records the time; a later one 5 to 20 seconds
			// after it lowers the target bitrate when a chat state exists.
			if (count==50)
			{
				Date now=new Date();
				long age=(new Date().getTime())-lastCongestionCheck;
				if (TorviTix.debugLog) System.out.println(now+""+age+""+peerName+""+peerType+""+peerId+ResourceLookup.valueOf(3,"")+count);
				if (!(backlogWarned))
				{
						if (age>20000)
						{
								lastCongestionCheck=new Date().getTime();
						}
						else
						{
							BitrateController bc=connection.main.getChatState();
							if (bc != null && age>5000)
							{
									bc.setTargetBitrate(-10L, true);
									lastCongestionCheck=new Date().getTime();
							}
						}
				}
				else
				{
				                    Date date = new Date();
					System.out.println(date
							+ ""
							+ peerName
							+ ""
							+ peerType
							+ ""
							+ peerId
							+ "  "+ResourceLookup.valueOf(3,""));
				}
			}
			// Above 100 items the sender starts dropping media-1 packets; above 200 the whole
			// queue is discarded.
			if (count>100)
			{
				Date now=new Date();
				if (TorviTix.debugLog) System.out.println(now+""+peerName+""+peerType+""+peerId+ResourceLookup.valueOf(264,"")+count);
				congested=true; 
			}
			if (count>200)
			{
				Date now=new Date();
				if (TorviTix.debugLog) System.out.println(now+""+peerName+""+peerType+""+peerId+R.insert("",70)+count); 	
				outQueue.clear();
			}
		}
		else
		{
			if (idleRetries>0)
			{
				Date now=new Date();
				if (TorviTix.debugLog) System.out.println(now+""+peerName+""+peerType+""+peerId+ResourceLookup.valueOf(5,"")+idleRetries); 
				idleRetries=idleRetries-1;
			}
			
		}
	}

	@Override
	protected void onHostChanged() {
		// A different currentName gets its own socket on port peerId; otherwise any existing
		// secondary connection is closed.
		if (currentName != null && !currentName.equals(peerName))
			try {
				// No read timeout is set here, so the secondary worker's reads wait until data
				// arrives or the socket is closed.
				secondarySocket = new Socket();
				secondarySocket.setTcpNoDelay(true);
				secondarySocket.setReceiveBufferSize(65000);
				secondarySocket.setSendBufferSize(65000);
				secondarySocket.setSoLinger(true, 10);
				secondarySocket.connect(new InetSocketAddress(currentName,
								peerId),
				                connectTimeout);
				if (secondarySocket != null) {
					this.secondaryOutput = new ObjectOutputStream(
					                secondarySocket.getOutputStream());
					this.secondaryInput = new MessageInputStream(
					                secondarySocket.getInputStream());
				}
				System.out.println(R.insert(
								"",
								64));

				this.secondaryWorker = new TCPWorker(true,false);
				secondaryWorker.start();
			} catch (SocketException e) {
				connection
				                .notifyEvent(pandaName, R.insert(
									"",
									12));
			} catch (IOException e) {

				connection
				                .notifyEvent(pandaName, R.insert(
									"",
									837));
			} catch (Exception e) {

				e.printStackTrace();
			}
		else
			closeSecondary();
	}

	/**
	 * Opens a second TCP connection to the peer dedicated to media
	 */
	protected void connectMedia() {
		try {
			mediaSocket = new Socket();
			mediaSocket.setTcpNoDelay(true);
			mediaSocket.setReceiveBufferSize(65000);
			mediaSocket.setSendBufferSize(65000);
			mediaSocket.setSoLinger(true, 10);
			// A one second read timeout lets the media worker loop recheck running while the link
			// is quiet.
			mediaSocket.setSoTimeout(1000);
			mediaSocket.connect(new InetSocketAddress(peerName,
			                peerId),
			                connectTimeout);

			if (mediaSocket != null) {
				this.mediaRawOutput=mediaSocket.getOutputStream();
				this.mediaOutput = new ObjectOutputStream(
				                mediaSocket.getOutputStream());
				this.mediaInput = mediaSocket.getInputStream();
			}
			// Set before the delay so sendFrame starts writing media frames on this socket as soon
			// as mediaRawOutput exists.
			mediaConnected = true;
			// Waits five seconds before sending the primary-channel message that carries this
			// socket's local port.
			Thread.sleep(5 * 1000);
			// set up communications via TCP
			writePacket(false, new String(R.insert("", 3)
			                + mediaSocket.getLocalPort()));
			if (TorviTix.debugLog)
			    System.out.println(R.insert(
						"",
						208) + mediaSocket.getLocalPort()+ResourceLookup.valueOf(3,""));

			// The worker is created with media equal to mediaConnected, which is true at this
			// point, so it parses raw frames.
			this.mediaWorker = new TCPWorker(false,mediaConnected);
			mediaWorker.start();
		} catch (SocketException e) {
			connection
			                .notifyEvent(pandaName, R.insert(
									"",
									131));
		} catch (IOException e) {

			connection
			                .notifyEvent(pandaName, ResourceLookup
			                		.valueOf(248, ""));
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	/** Write a packet to this peer 
	 *  @param packet The data to write
	 * @param secondary If this is the primary or secondary connection*/
	protected void writePacket(boolean secondary, Object packet) {
		// Falls back to the primary stream when the secondary socket is absent, so a secondary
		// request never needs a separate check by callers.
		ObjectOutputStream oos = (secondary && secondarySocket != null) ? secondaryOutput
		                : primaryOutput;
		// Locks the chosen stream so the sender thread and connectMedia cannot interleave
		// serialized objects on it.
		synchronized (oos) {
			try {
				oos.writeObject(packet);
				oos.flush();
			} catch (java.net.SocketException e) {
				// As in sendFrame, SocketException is printed but not counted toward the failure
				// limit.
				e.printStackTrace();
			} catch (IOException e) {
				if (TorviTix.debugLog)System.out.println(ResourceLookup.valueOf(148, ""));
				if (!disconnectNotified) { // avoid clutter in case of multiple failures
					failureCount++;
					if (failureCount > retryLimit){
						failureCount = 0;
						connection.notifyEvent(pandaName, R.insert(
										"", 242)
										+ (connection.maxSecondsWithoutContact << 1)
										+ R.insert("", -61));
						disconnectNotified = true;
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
	}
}
