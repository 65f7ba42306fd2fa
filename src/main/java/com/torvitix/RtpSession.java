/*
 * Keeps an RTP session's state: the constructor opens separate RTP and RTCP transports on the
 * given ports, and reset draws a random local SSRC and registers it through the abstract
 * createMember. Members sit in a TreeMap from Long SSRC to PacketQueue, guarded by synchronized
 * methods. computeRtcpInterval derives the report interval from member counts, average packet size
 * and 5% of the bandwidth; expireMembers and clearMembers use the stored intervals to deactivate
 * or drop members.
 */
package com.torvitix;

import com.torvitix.eat.rtp.RTCPReceiver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

public abstract class RtpSession {
/**
 * The time-to-live of the packets
 */
private static byte         ttl      = 0;

public static boolean enabled = true;

public long             sentBytes, sentPackets;
public long             startTime;
public long              localSsrc;

private String             cname = "";
private RTCPReceiver     rtcpReceiver;


private Random  random = new Random();
private int  rtpPort;
private int  rtcpPort;
private int  clockRate;
private SenderThread     timer;
private double        bandwidth;
private int             maxSize;

/**
 * Times hold milliseconds from now(), while the intervals are used as seconds, hence the factor
 * 1000 in expireMembers.
 */
public double        lastRtcpTime = 0, lastSendTime = 0, prevInterval = 0;
public int              state         = 0;
public double        rtcpBandwidth = 0;
public boolean            firstPacket    = false;
public double         avgPacketSize  = 0;
public boolean          firstRound        = true;
public double          sumBytes          = 0;
public boolean            active            = false;
public double         rtcpInterval      = 0;
public double        lastInterval      = 0;
public double estimatedRate     = 0;
public  short shortSalt           = (short)Math.abs(random.nextInt() & 0xFF);
/**
 * The address of the session
 */
private InetAddress address;

protected Map           members;
protected VoiceController eventSink;

private RtpReceiver       rtpTransport;
private RtcpTransport     rtcpTransport;

// -----------------------------------------------------------------------------------------------------------------------
public RtpSession(VoiceController wts, 
                  String iface, 
                  int    rtpport,
                  int    maxSize,
                  int    rtcpport,
                  int    clockRate,
                  double Bandwidth) throws Exception {
    this.eventSink  = wts;
    this.bandwidth     = Bandwidth;
    this.rtpPort      = rtpport;
    this.maxSize      = maxSize;
    this.rtcpPort     = rtcpport;
    this.clockRate    = clockRate;

    System.getProperties().getProperty(R.insert("",92));
    String localTag = R.insert("",-109);
    this.cname = localTag+""+R.insert("",310);
    members = new TreeMap();
    // reset creates the local member, so it must run before the tag is set; getLocalMember returns
    // null until then.
    reset();
    this.getLocalMember().tag = localTag;
    try {
    address     = InetAddress.getByName(iface);
    } catch (UnknownHostException e) {
        e.printStackTrace();
    }
// "dedicated" transport layers for RTP and RTCP ...
    rtpTransport = new RtpReceiver(address, this.rtpPort, this);
    rtcpTransport = new RtcpTransport(address, this.rtcpPort, this);
    rtcpReceiver = new RTCPReceiver(this);
    timer = new SenderThread(this);

    if(VoiceController.warmupSeconds == 0) new StatusSender(this);
    
    logError(R.insert("",258)+
            Long.toHexString(localSsrc)+
            StringTable.valueOf(6,"")+cname);
    logInfo(StringTable.valueOf(188,"")+this.rtpPort+
             R.insert("",109)  +rtcpport     );
}
public static long now(){return new Date().getTime();}    
private final synchronized int reset() {
    startTime = now();
    lastRtcpTime = startTime;
    lastSendTime = now();
    state = 1;
    firstPacket = true;
    // The RTCP share is 5% of the session bandwidth, e.g. 64000 gives 3200.
    rtcpBandwidth = 0.05 * bandwidth;
    firstRound = true;
    sumBytes = 0;
    localSsrc = Math.abs(random.nextInt());
    sentPackets = sentBytes = 0;
    prevInterval = lastInterval;
    createMember(new Long(localSsrc));
    getLocalMember().name = cname;
    return 0;
}

public static byte getTtl() {
    return ttl;
}

public long getRtcpTimestamp() {
    return rtcpTransport != null ? rtcpTransport.takeBytesSent() : 0L;
}

public synchronized int getMemberCount() {
    return members.size();
}

/**
 * Copies the active members into a Vector, so the enumeration is a snapshot unaffected by later
 * map changes.
 */
public synchronized Enumeration getActiveMembers() {
    Iterator             it   = members.values().iterator(); 
    Vector v = new Vector();
    while (it.hasNext()) {
        PacketQueue         member = (PacketQueue) it.next();
        if (member.active)  v.addElement(member);
    }
    return v.elements();
}

public long getSentBytes() {
    return rtpTransport != null ? rtpTransport.takeReceivedBytes() : 0L;
}

/**
 * E.g. 10 members, 2 active, local active, rtcpBandwidth 400, avgPacketSize 200: share 100, count
 * 2, so 2 × 200 / 100 = 4, raised to the 5 s floor (the first round's floor is 2.5, so 4 stays). A
 * zero share yields Infinity, or NaN with avgPacketSize 0, which the floor check leaves as is.
 */
public double computeRtcpInterval() {
    int memberCount = getMemberCount();
    int activeCount = countActive();
    double minInterval = 5.0;
    double bandwidthShare = rtcpBandwidth;

    if( firstRound ) minInterval = minInterval/2.0;

    // The split applies only when some but fewer than a quarter of members are active: an active
    // local member works over the active ones with 25% of the share, otherwise over the inactive
    // ones with 75%.
    if (activeCount > 0 && activeCount < memberCount * 0.25) {
       if ((getLocalMember()).active) {
          bandwidthShare *= 0.25;
          memberCount = activeCount;
       }
       else {
          bandwidthShare *= 0.75;
          memberCount = memberCount - activeCount;
       }
    }
    double interval = memberCount * avgPacketSize / bandwidthShare;
    if (interval < minInterval) interval = minInterval;

    // The factor lies in [0.5, 1.5); only lastInterval is randomized, while rtcpInterval and the
    // return value keep the plain interval.
    double factor = random.nextDouble() + 0.5;
    rtcpInterval = interval;
    lastInterval = factor * interval;
    return interval;
}

public synchronized void handleEvent(DefaultSession e) {

}

public RtpReceiver getRtpTransport() {
    return this.rtpTransport;
}

public RTCPReceiver getRtcpReceiver() {
    return rtcpReceiver;
}

public void shutdown() {
    if (timer                       != null) timer.shutdown();
    if (rtpTransport         != null) rtpTransport.disable();
    if (rtcpReceiver != null) rtcpReceiver.shutdown();
}
//--------------------------------------
public int getMaxSize() {
    return maxSize;
}
//--------------------------------------
public void logInfo(String message) {
	 eventSink.onStatus(message);
}
//--------------------------------------
public synchronized int expireMembers() {
    // The values are copied to an array first because removeMember changes the map inside the
    // loop.
    Object[]     d = getMemberCollection().toArray();
    int            i , numkilled = 0;

    for (i = 0; i < d.length; ++i) {
       PacketQueue member = (PacketQueue) d[i];
       // Silence longer than lastInterval seconds (4 s means 4000 ms) marks a member inactive;
       // separately, a non-local member whose firstTime is older than five rtcpIntervals is
       // removed by its limit field, so one member can add 2 to the count.
       if ((member.lastActivity < now() - lastInterval * 1000.0) && member.active) {
    	   member.active   = false;
    	   ++numkilled;
        }
        if ((member.firstTime < now() - 5 * rtcpInterval * 1000.0) && member.limit != localSsrc) {
           removeMember(member.limit);
           ++numkilled;
        }
    }
    return numkilled;
}
//--------------------------------------
public synchronized int clearMembers() {
    // Drops every member except the local one, then sets state to 1 and recomputes the interval
    // for the smaller set; returns how many were removed.
    int i, numkilled = 0;
    Object[] d = getMemberCollection().toArray();

    for (i = 0; i < d.length; ++i) {
       PacketQueue member = (PacketQueue) d[i];
       if (member.limit != localSsrc) {
          removeMember(member.limit);
          ++numkilled;
       }
    }
    state = 1;
    computeRtcpInterval();
    return numkilled;
}
public String getCname() {
    return cname;
}
public void start() {
    this.rtpTransport.enable();
}
public synchronized   void updateMember( ControlMessage message ) {
    // Kinds 1 to 8 each fill one member field, only kind 1 refreshes the notifier, and other kinds
    // are ignored; an unknown sourceId first gets a member.
    byte   type       = message.body.kind;
    String value = message.body.text;
    PacketQueue sender = getOrCreateMember(new Long(message.sourceId));

    if (sender != null) {
        if (type == 1) {
            sender.name = value;
            eventSink.getNotifier().refresh();
        }
        else if (type == 2) sender.tag = value;
        else if (type == 3) sender.label = value;
        else if (type == 4) sender.info = value;
        else if (type == 5) sender.description = value;
        else if (type == 6) sender.prefix = value;
        else if (type == 7) sender.comment = value;
        else if (type == 8) sender.suffix = value;
    }
}
public void sendPacket(byte[] data, int offset, int size, long time) {
    if (rtcpTransport != null){
    	rtcpTransport.send(data, offset, size, time);
    }
}
public synchronized PacketQueue getMember(long ssrcLong) {
    return getOrCreateMember(new Long(ssrcLong));
}
/**
 * After createMember the method calls itself again, so createMember must put ssrc into members or
 * the recursion continues until the stack overflows.
 */
public synchronized PacketQueue getOrCreateMember(Long ssrc) {
    if (members.containsKey(ssrc)) {
        return (PacketQueue) members.get(ssrc);
    }
    createMember(ssrc);
    return getOrCreateMember(ssrc);
}

public synchronized   void onPacket(MessageData packet) {

}

public InetAddress getAddress() {
    return address;
}

public int getClockRate()  {
    return clockRate;
}

public synchronized Object[] getOtherMembers() {
   ArrayList copy = new ArrayList(members.values());
    copy.remove(getLocalMember());
    return copy.toArray();
}

/**
 * Always returns 0; an unknown SSRC only prints a message to stderr, a known one is removed and
 * the notifier refreshed.
 */
public synchronized int removeMember(long ssrcLong) {
    if (members.get(new Long(ssrcLong)) != null) {
        members.remove(new Long(ssrcLong));
        eventSink.getNotifier().refresh();
    }
    else System.err.println(R.insert("",142)+ssrcLong);
    return 0;
}

public abstract int createMember(Long ssrc);

public synchronized Object[] getMemberArray() {
    return members.values().toArray();
}

/**
 * Returns the live values view, not a copy, so callers that remove members while walking it copy
 * it first, as expireMembers does.
 */
public synchronized Collection getMemberCollection() {
    return members.values();
}

public synchronized   void onSessionEvent(StampedText event) {

}

public synchronized PacketQueue getLocalMember() {
    return (PacketQueue) members.get(new Long(localSsrc));
}

public void setCname(String cname) {
    this.cname = cname;
}

/**
 * The int is cut to a byte: 300 becomes 44 and 200 becomes -56.
 */
public void setTtl( int _ttl) {
    ttl=(byte)_ttl;
}

public void logError(String message) {
	eventSink.onWarning(message);
}

public int getRtpPort() {
    return rtpPort;
}

public int getRtcpPort() {
    return rtcpPort;
}

public synchronized int countActive() {
	int count = 0;

	Collection coll = this.getMemberCollection();
	PacketQueue next;

	Iterator collIt = coll.iterator();
	for (; collIt.hasNext(); ) {
		next = (PacketQueue) collIt.next();
		if(next.active) count++;
	}
	return count;
}
}
