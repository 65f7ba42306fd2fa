package com.torvitix;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * This thread is responsible for sending reports about the session over the
 * video connection.
 * 
 * After each report interval a report is built and sent. When the session is
 * leaving, a goodbye report is appended and the loop ends.
 */
public class SenderThread extends Thread {

	/** The session. */
	private RtpSession  session;

	/** The torvitix. */
	TorviTix torvitix;

	/** The address. */
	private InetAddress address;

	/** The port. */
	private int port;

	/** The m socket. */
	private MulticastSocket mSocket;

	/** The datagram socket. */
	private DatagramSocket sSocket;

	/** The ttl. */
	private int ttl = 200;

	/** The multicast. */
	protected boolean multicast = false;

	/** The was active. */
	private boolean wasActive = false;

	/** constructor.
      *
      * @param mySession is the session
      * @exception Exception if socket problems
      */
    public SenderThread(RtpSession mySession) throws Exception {
        setName(ResourceLookup.valueOf(212, ""));

		// Get the session information for my torvitix
		session	=	mySession;
		address	=session.getAddress();
		port	=session.getClockRate();
		torvitix	=TorviTix.instance;

		// Check to see if we have a multicast session
		if (address != null){
		    multicast=address.isMulticastAddress();
		}

		// Create a multicast or DtagramSocket
		if (multicast){
			mSocket=new MulticastSocket();
			mSocket.setReuseAddress(true);
			mSocket.setLoopbackMode(true);
			mSocket.setTimeToLive(ttl);
			mSocket.joinGroup(address);
			System.out.println(R.insert("", 136)+address+ResourceLookup.valueOf(90, "")+port);

		} else {
			sSocket=new DatagramSocket();
		}

		// start the new thread
		start();
	}

	/**
	 * Builds the report of type 203 carrying the given string.
	 *
	 * @param reason the reason
	 * @return the byte[]
	 */
	private final byte[] buildBye(String reason){

		// Build the Header elements
        byte[] typeHeader = ByteUtils.longToBytes(203,1);           // Report type 203
        byte[] ssrc       = ByteUtils.longToBytes(session.localSsrc,4);
        byte[] item       = ByteUtils.longToBytes(reason.length(),1);  // length of the string
        int    size       = ssrc.length + 4 + 1 + reason.length();
		int    padSize    = ByteUtils.alignPadding(size);            // Align to a 32 bit value
		byte[] padding    = new byte[padSize];                       // Byte padding for alignment
		int    length     = (size + padSize)/4 - 1;                  // Length in 32 bit values -1
        byte[] length_kb  = ByteUtils.longToBytes(length,2);

		// Build the Header
        byte[] head= new byte[0];
        head = ByteUtils.concat(head, new byte[] {(byte)0x81});        // Set version (2) and a count of 1
        head = ByteUtils.concat(head, typeHeader);                     // Header 203
        head = ByteUtils.concat(head, length_kb);                      // length of the report
        head = ByteUtils.concat(head, ssrc);                           // 32 bit ssrc
        head = ByteUtils.concat(head, item);                           // length of the string
        head = ByteUtils.concat(head, reason.getBytes());                 // String
        head = ByteUtils.concat(head, padding);                        // Pad 0's if needed

		// Return the report
		return head;
	}

	/**
	 * The main loop of the thread, which sends reports after each interval.
	 * Stops when the session is leaving and its last report has been handled.
	 */
	private final void sendLoop(){
		boolean ended = false;

		while (!ended) {

			// compute the interval until the next report
			session.computeRtcpInterval();

			// an interrupted sleep marks the session as leaving
			if (sleepSeconds(session.lastInterval)==0) {
			    wasActive=true;
			    session.active=true;
			}

			// once the interval since the last report has passed,
			// send a report or stop
			if (session.lastRtcpTime+session.lastInterval <= RtpSession.now()){

				if ((session.active) && (wasActive)){
					if ((session.lastRtcpTime>0) && (session.estimatedRate>0)){
						session.clearMembers();
						session.getLocalMember().active = false;
						session.lastRtcpTime=RtpSession.now();
					} else {
						ended = true;
					}

				} else {
					transmit(buildPacket());
					if ((!session.active) || (wasActive)){
						session.lastRtcpTime=RtpSession.now();
					} else {
						ended = true;
					}
				}
			}

			// reset the interrupted flag
			wasActive = false;

			// update the clock
			session.prevInterval	=RtpSession.now() + session.lastInterval;
			session.state		=session.getMemberCount();

		}  // end while stopping
		System.out.println(R.insert("",168));
	}

	/**
	 * Adds a row to a a report that represents the last statistics
	 * of a recorded user.
	 *
	 * @param mob target mob to pull data from
	 * @return the byte[]
	 */
	private final byte[] encodeEntry(PacketQueue mob){
		// Return value for this function
		byte[] wrap = new byte[0];

		// Get the most up-to-date values
		mob.update();

		// info contained in the Sender Report
		byte[] source          = ByteUtils.longToBytes(mob.limit,4);
		byte[] fractionOfLost  = ByteUtils.longToBytes((long)mob.fillRatio,1);   // Fraction between reports
		byte[] cumulativeLost  = ByteUtils.longToBytes(mob.delta,3);       // Cumulative Lost Packets
		byte[] highSequence    = ByteUtils.longToBytes(mob.lastSeen,4);       // Highest sequence received
		byte[] interpacketJit  = ByteUtils.longToBytes(mob.baseline,4);       // Interpacket jitter
		byte[] timeLastSR      = ByteUtils.longToBytes(mob.prevStamp,4);  // When last Sender Report received
		byte[] delaySinceLastSR= ByteUtils.longToBytes(mob.timeLeft,4);  // Time between lastSR and report

		// Add the fields
		wrap = ByteUtils.concat(wrap, source);

		wrap = ByteUtils.concat(wrap, fractionOfLost);
		wrap = ByteUtils.concat(wrap, cumulativeLost);

		wrap = ByteUtils.concat(wrap, highSequence);
		wrap = ByteUtils.concat(wrap, interpacketJit);

		wrap = ByteUtils.concat(wrap, timeLastSR);
		wrap = ByteUtils.concat(wrap, delaySinceLastSR);

		return wrap;
	}

	/**
	 * Creates the report from the user that is reporting it.
	 * This corresponds to the senders report of an RTCP packet.
	 *
	 * @return the byte[]
	 */
	private final byte[] buildSenderReport(){

		// Build the elements of the packet
         byte[] ssrc               = ByteUtils.longToBytes(session.localSsrc,4);        //32bitid
         byte[] type               = ByteUtils.longToBytes(200,1);                      // Sender Report Type 200
        byte[] ntpTime            = ByteUtils.longToBytes(RtpSession.now(),8);            //64bitNTP
         byte[] rtpTime            = ByteUtils.longToBytes((long)session.lastSendTime+session.shortSalt,4);   //32bitRTP
         byte[] packetCount        = ByteUtils.longToBytes(session.sentPackets,4);      //32bitCNT
         byte[] octetCount         = ByteUtils.longToBytes(session.sentBytes,4);        //32bitCNT
         byte[] blocks             = ByteUtils.concat(new byte[0], collectEntries()); // Create the SenderInfo/
         byte   receptionCount     = (byte)(blocks.length/24);                          // Determine how many sources
         byte   version            = (byte)(0x80);                                      // Bitmap for Version
        version                   = (byte)(version | ((byte)(receptionCount & 0x1F))); // Add reception count
		buildSourceDescription();                                                                // Advances the label counter
         byte[] length             = ByteUtils.longToBytes( (ssrc.length+4+ntpTime.length+rtpTime.length+packetCount.length+octetCount.length+
        		 blocks.length) /4 - 1,2);          // length

		// Build the packet
        byte[] head= new byte[0];
         head = ByteUtils.concat(head,new byte[]{version});
         head = ByteUtils.concat(head, type);                    // Sender Report Type 200
         head = ByteUtils.concat(head, length);                  // length
         head = ByteUtils.concat(head, ssrc);                    // Sender Report Values
         head = ByteUtils.concat(head, ntpTime);
         head = ByteUtils.concat(head, rtpTime);
         head = ByteUtils.concat(head, packetCount);
         head = ByteUtils.concat(head, octetCount);
         head = ByteUtils.concat(head, blocks);                  // Sender Info

		// Return the Sender Report
		return head;
	}

	/**
	 * Builds the report of type 202 carrying the CNAME and, every seventh
	 * time, the local member's label.
	 *
	 * @return the byte[]
	 */
	private final byte[] buildSourceDescription(){

		// Compute the 32 bit reporter
        byte[] apn                = ByteUtils.longToBytes(202,1);                      // Report Type 202
        byte[] ssrc               = ByteUtils.longToBytes(session.localSsrc,4);        // ssrc of report generator
		byte[] cbuf               = new byte[session.getCname().length()];
		byte[] src                = session.getCname().getBytes();         // Get the CNAME
		byte[] item               = new byte[]{1,(byte)src.length};              // Item type 1 and its length
        byte[] desc               = ByteUtils.concat(new byte[0], item);              // Combine
        desc                      = ByteUtils.concat(desc, src);

		// Every seventh report add the label
		if (Math.IEEEremainder(sequence, 7) == 0) {

			// Get the label of the local member
			String label       = session.getLocalMember().label;
			byte[] handleBytes = label.getBytes();                  // Convert label to bytes

			// Write the bytes
			desc = ByteUtils.concat(desc, new byte[]{3,(byte)handleBytes.length});      // Item type 3 and its length
            desc = ByteUtils.concat(desc, handleBytes);
		}

		// Count the reports for the label interval
		sequence++;

		// Pad out the format
		int remainder   = (int)Math.IEEEremainder(desc.length, 4);      // Remaining 32bits
		int paddingSize = 0;                                            // Bytes to add to pad
		if (remainder<0){
		    paddingSize = Math.abs(remainder);
		} else if (remainder>0) {
		    paddingSize = 4-remainder;
		}

		// Calculate the report length
		byte[] padding   = new byte[paddingSize];                                           // Create the padding
		int	   length    = (ssrc.length+padding.length+4+desc.length) /4 - 1;            // Length in 32 bit values -1
         byte[] length_kb = ByteUtils.longToBytes(length,2);
         byte   version   = (byte)(0x81);                                                   // Bitmap for Version

		// Build the packet
        byte[] head = new byte[] {version, apn[0]};               // Version and Report Type 202
        head        = ByteUtils.concat(head, length_kb);                 // length
        head        = ByteUtils.concat(head, ssrc);                      // ssrc of report generator
        head        = ByteUtils.concat(head, desc);                      // Items
        head        = ByteUtils.concat(head, padding);                   // Pad zeros to 32bit boundary

		// Return the report
		return head;
	}

	/**
	 * Builds the report of type 201 listing the recently seen members.
	 *
	 * @return the byte[]
	 */
	private final byte[] buildReceiverReport(){
		// Build the elements of the Report
         byte[] ssrc           = ByteUtils.longToBytes(session.localSsrc,4);      // 32bitid
         byte[] type           = ByteUtils.longToBytes(201,1);                    // Report Type 201
         byte[] blocks         = ByteUtils.concat(new byte[0], collectEntries()); // Create the entries
         byte   receptionCount = (byte)(blocks.length/24);                        // Determine how many sources
         byte   version        = (byte)(0x80);                                    // Bitmap for Version
        version               = (byte)(version | ((byte)(receptionCount & 0x1F)));// Add reception count
         byte[] length         = ByteUtils.longToBytes((ssrc.length + 4 + blocks.length)
		          / 4 - 1, 2);                                                       // length

		// Build the Report
        byte[] head= new byte[] {version};                         // Version and reception count
        head       = ByteUtils.concat(head, type);                 // Report Type 201
        head       = ByteUtils.concat(head, length);               // length
        head       = ByteUtils.concat(head, ssrc);                 // ssrc of report generator
        head       = ByteUtils.concat(head, blocks);               // Entries

		// Return the Report
		return head;
	}

	/**
      * Sleeps for the given number of seconds.
      *
      * @param seconds the seconds
      * @return 1 if the sleep completed, 0 if it was interrupted
      */
	private final int sleepSeconds(double seconds){
		// Initialized return value
		int retValue = 0;

		// Put the thread to sleep
		try {
			sleep((long)(seconds*1000));
			retValue = 1;
		} catch (InterruptedException e) {}

		return retValue;
	}

	/**
	 * Collects the entries of up to 31 members seen since the last report,
	 * excluding the local member.
	 *
	 * @return the byte[]
	 */
	private final byte[] collectEntries(){
		// Create fillers
		byte[] 	report    = new byte[0];
		boolean	finished  = false;

		// Get all of the ssrc information
		Collection   collection = session.getMemberCollection();
		Iterator     iterator   = collection.iterator();

		// Initialize the count and catch concurency errors
		int count = 0;
		try{

			// Or the max number of entries is up or we have exhausted all of the entries
			while ((count < 31) && !finished) {
				if (!iterator.hasNext()) {
					finished = true;

					// Add a new entry
				} else {
					PacketQueue mob = (PacketQueue) iterator.next();

					// If not recently seen then don't use it
					 if ((mob.lastActivity>session.lastRtcpTime) && mob.limit != session.localSsrc) {
						report = ByteUtils.concat(report, encodeEntry(mob)); // Add the mob to the list
						count++; // Have more recipiants now
					}
				}
			} // breaks when num entries exceed 31 or there are no more mobs

		// Catch concurency errors
		} catch (ConcurrentModificationException e) {
			System.err.println(R.insert("",162));
		}

		// Return the portion of the field
		return report;
	}

	/**
	 * Sends the given report data over the video connection.
	 *
	 * @param data the data
	 * @return 1 if the data was sent, 0 if there is no connection
	 */
	private final int transmit(byte[] data){
		int retValue = 0;

		// Send the Data
		if (torvitix.getVideoConnection()!=null){
			torvitix.getVideoConnection().send(data, 0, data.length, 1, true);
			retValue++;
		}

		// Return data about the operation
		return retValue;
	}

	// This is the sequence number for the label work
	/** The sequence. */
	private static int sequence = 0;

	/**
	 * At runtime, generates and returns an RTCP control
	 * packet from the current RTP session.
	 *
	 * @return A representation of a control packet, suitable
	 * for sending to all mobs in the RTP session.
	 */
	private final byte[] buildPacket() {
		// Create a return value
		byte[] output = new byte[0];

		// get the ssrc information form the session
		PacketQueue mob = session.getMember(session.localSsrc);

		// Determine if Sender Report is needed
		if ((mob.active) && (session.lastRtcpTime<session.estimatedRate)){
			output	=ByteUtils.concat(output,buildSenderReport());
		} else {
			output	=ByteUtils.concat(output,buildReceiverReport());
		}

		// Add additional information
		output = ByteUtils.concat(output,buildSourceDescription());

		if (session.active) { // if we're shutting down
			output	=ByteUtils.concat(output,buildBye(R.insert("",82))); // add goodbye
		}

		// Return the packet
		return output;
	}

	/**
	 * Interrupts the sender and waits for it to finish.
	 */
	public void shutdown(){
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {}
	}
	/**
	 * The Application Loop, started by the constructor.
	 */
	@Override
	public void run() {
		sendLoop();
	}
}
