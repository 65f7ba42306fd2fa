/*
 * Turns RTP datagrams into Frame objects for an RtpSession and counts their payload bytes, but
 * only while enabled and while the voice controller runs.
 */
package com.torvitix;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class RtpReceiver
{
	private boolean active=false;
	
    private InetAddress address;
    private int port;
    private RtpSession sink;
    private DatagramPacket packet;
    private long receivedBytes;
	private byte[] buffer = null;
	int seqNumber = 0; 
	
    public RtpReceiver(InetAddress _address, int _port, RtpSession _sink) throws Exception
    {
        port = _port;
        address = _address;
        sink = _sink;
        receivedBytes = 0;
        buffer = new byte[2048];
        packet = new DatagramPacket(buffer, buffer.length);
    }

    /**
     * Accepts version 2, taken from the top two bits of byte 0, with a payload type known to
     * CodecTable, taken from the low seven bits of byte 1.
     */
    private final boolean isRtpHeader(byte[] p)
    {
        boolean haveV2 = ((p[0] & 0xC0) >> 6) == 2;
        boolean haveKnownPt = CodecTable.contains(p[1] & 0x7f);
        return haveV2 && haveKnownPt;
    }

	public void enable() {
		active=true;
	}
	
	public void disable() {
		active=false;
	}

	/**
	 * Returns the payload bytes counted since the previous call and resets the count.
	 */
	public long takeReceivedBytes() {
		long retVal = receivedBytes;
		receivedBytes = 0;
		return retVal;
	}

	public void onDatagram(byte[] p, int len) {
		if(!active || !VoiceController.instance.isRunning()) return;
		
		// 12 is the fixed RTP header size, so shorter or overlong lengths are dropped. Header
		// fields are read big-endian, and a 172-byte packet yields a 160-byte payload.
		if (p == null || len < 12 || len > p.length) return;
		
		if (!isRtpHeader(p)) return;
		
		// parse RTP header
		int seq = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
		int stamp = ((p[4] & 0xFF) << 24) | ((p[5] & 0xFF) << 16) | ((p[6] & 0xFF) << 8) | (p[7] & 0xFF);
		long ssrc = ((p[8] & 0xFF) << 24) | ((p[9] & 0xFF) << 16) | ((p[10] & 0xFF) << 8) | (p[11] & 0xFF);
		int payloadType = p[1] & 0x7F;

		// allocate payload separate from header
		byte[] payload = new byte[len - 12];
		System.arraycopy(p, 12, payload, 0, payload.length);

		// create frame object and deliver to RTP session
		Frame f = new Frame(seq, stamp, ssrc, payloadType, payload);
		sink.getOrCreateMember(new Long(f.endTime)).enqueue(f);

		// update stats
		receivedBytes += payload.length;
	}
}
