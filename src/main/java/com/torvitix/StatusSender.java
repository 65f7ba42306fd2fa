package com.torvitix;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Background thread that periodically sends the microphone, speaker and
 * gain levels of a session as small RTCP packets.
 */
public class StatusSender extends Thread {

	private RtpSession source;
	private long sessionId;

	private InetAddress address;
	private int port;
	private DatagramSocket sock;
	private int sleepInterval = 20;
	PacketBuilder packetBuilder = new PacketBuilder();
	
	/**
	 * This value will be TRUE if currently sending data, FALSE
	 * after stopping.
	 */
	private volatile boolean running = true;
	
	public StatusSender(RtpSession source) throws Exception {
		setName(R.insert("",102));
		this.source = source;
		this.sessionId = this.source.localSsrc;
		this.address = this.source.getAddress();
		this.port = this.source.getClockRate();
		sock = new DatagramSocket();
		start();
	}
	
	/**
	 * Processing loop that sends the level packets
	 */
	private final void runSendLoop() {
		running=true;
		byte[] packet;
		int micLevel, speakerLevel;
		int lastGainpct;
		int cycle = 0;
		lastGainpct = 0;
		while ( running ) {
			// microphone level
			micLevel = source.eventSink.getFrameCount();
			try {
				packet = packetBuilder.buildMicPacket((int)sessionId,micLevel);
				DatagramPacket sendP = new DatagramPacket(packet,packet.length,address,port);
				sock.send(sendP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				sleep(sleepInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// speaker level
			speakerLevel = source.eventSink.getLevel();
			try {
				packet = packetBuilder.buildSpePacket((int)sessionId,speakerLevel);
				DatagramPacket sendP = new DatagramPacket(packet,packet.length,address,port);
				sock.send(sendP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				sleep(sleepInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// gain, only every 20th round and only when changed
			if(cycle==20) {
				float gain=(float)source.eventSink.getVolume();
				int gainpct=Math.round(gain*100.0f);
				if(gainpct==0)
					gainpct=1;
				if(gainpct!=lastGainpct) {
					try {
						packet = packetBuilder.buildGaiPacket((int)sessionId,gainpct);
						DatagramPacket sendP = new DatagramPacket(packet,packet.length,address,port);
						sock.send(sendP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				lastGainpct=gainpct;
			}
			
			if(cycle>=20)
				cycle=0;
			else
				cycle++;
		}
		System.out.println(PrivateChatManager.valueOf(825,""));
	}


	public void stopSending(){
		running=false;
	}
	
	@Override
	public void run() {
		setName(PrivateChatManager.valueOf(2205,""));
		runSendLoop();
	}
////////////////////////////////////////////////
///  INNER CLASS (PACKET BUILDER)
	public class PacketBuilder {
		public final static short CODE_201 = 201;
		public final static short CODE_203 = 203;
		public final static byte VALUE_8 = 8;
		public final static byte VALUE_7 = 7;
		public final static byte VALUE_6 = 6;
		public final static byte VALUE_3 = 3;
		public final static byte VALUE_4 = 4;
		public final static short CODE_204 = 204;
		public final static byte VALUE_2A = 2;
		public final static byte VALUE_0A = 0;
		public final static byte VALUE_2B = 2;
		public final static byte VALUE_5 = 5;
		public final static short CODE_200 = 200;
		public final static byte VALUE_1 = 1;
		public final static short CODE_202 = 202;
		public final static byte VALUE_0B = 0;
		
		public final byte[] buildSpePacket(int ssrcID, int value) {
			byte[] buffer = new byte[28];
			char[] itoa = ("" + value).toCharArray();
			int value_len = itoa.length;
			// build RTCP header
			buffer[0] = (byte)128;
			buffer[1] = (byte)(201);  // RR packet RTCP
			buffer[2] = (byte)(0);      // high bits for packet len  
			buffer[3] = (byte)(1);      // packet len in 32-bit words
			buffer[7] = (byte)(ssrcID & 0x00FF);
			buffer[6] = (byte)((ssrcID >> 8) & 0x00FF);
			buffer[5] = (byte)((ssrcID >> 16) & 0x00FF);
			buffer[4] = (byte)((ssrcID >> 24) & 0x00FF);	
			// build SDES item
			buffer[8] = (byte)(129);
			buffer[9] = (byte)(202);  // SDES packet RTCP
			buffer[10] = (byte)(0);     // high bits for packet len  
			buffer[11] = (byte)(4);     // packet len in 32-bit words
			buffer[15] = (byte)(ssrcID & 0x00FF);
			buffer[14] = (byte)((ssrcID >> 8) & 0x00FF);
			buffer[13] = (byte)((ssrcID >> 16) & 0x00FF);
			buffer[12] = (byte)((ssrcID >> 24) & 0x00FF);	
			buffer[16] = (byte)(VALUE_1); // SDES item type
			buffer[17] = (byte)(VALUE_3); // item length
			buffer[18] = (byte)('S');
			buffer[19] = (byte)('P');
			buffer[20] = (byte)('E');
			buffer[21] = (byte)(VALUE_2A); // SDES item type
			buffer[22] = (byte)(value_len); // item length
			if(value_len>0)
				buffer[23] = (byte)(itoa[0] & 0xFF);
			if(value_len>1)
				buffer[24] = (byte)(itoa[1] & 0xFF);
			if(value_len>2)
				buffer[25] = (byte)(itoa[2] & 0xFF);

			// zero the rest of the packet
			int len = 3;
			if (value_len<len) len=value_len;
			for (int i=0; i<(5-len); i++) {
				buffer[ (23+len+i) ] = (byte)(0);
			}
			return buffer;
		}
		public final byte[] buildMicPacket(int ssrcID, int value) {
			byte[] buffer = new byte[28];
			char[] itoa = ("" + value).toCharArray();
			int value_len = itoa.length;
			// build RTCP header
			buffer[0] = (byte)128;
			buffer[1] = (byte)(201);  // RR packet RTCP
			buffer[2] = (byte)(0);      // high bits for packet len  
			buffer[3] = (byte)(1);      // packet len in 32-bit words
			buffer[7] = (byte)(ssrcID & 0x00FF);
			buffer[6] = (byte)((ssrcID >> 8) & 0x00FF);
			buffer[5] = (byte)((ssrcID >> 16) & 0x00FF);
			buffer[4] = (byte)((ssrcID >> 24) & 0x00FF);	
			// build SDES item
			buffer[8] = (byte)(129);
			buffer[9] = (byte)(202);  // SDES packet RTCP
			buffer[10] = (byte)(0);     // high bits for packet len  
			buffer[11] = (byte)(4);     // packet len in 32-bit words
			buffer[15] = (byte)(ssrcID & 0x00FF);
			buffer[14] = (byte)((ssrcID >> 8) & 0x00FF);
			buffer[13] = (byte)((ssrcID >> 16) & 0x00FF);
			buffer[12] = (byte)((ssrcID >> 24) & 0x00FF);	
			buffer[16] = (byte)(VALUE_1); // SDES item type
			buffer[17] = (byte)(VALUE_3); // item length
			buffer[18] = (byte)('M');
			buffer[19] = (byte)('I');
			buffer[20] = (byte)('C');
			buffer[21] = (byte)(VALUE_2A); // SDES item type
			buffer[22] = (byte)(value_len); // item length
			if(value_len>0)
				buffer[23] = (byte)(itoa[0] & 0xFF);
			if(value_len>1)
				buffer[24] = (byte)(itoa[1] & 0xFF);
			if(value_len>2)
				buffer[25] = (byte)(itoa[2] & 0xFF);

			// zero the rest of the packet
			int len = 3;
			if (value_len<len) len=value_len;
			for (int i=0; i<(5-len); i++) {
				buffer[ (23+len+i) ] = (byte)(0);
			}
			return buffer;
		}
		
		public final byte[] buildGaiPacket(int ssrcID, int value) {
			byte[] buffer = new byte[28];
			char[] itoa = ("" + value).toCharArray();
			int value_len = itoa.length;
			// build RTCP header
			buffer[0] = (byte)128;
			buffer[1] = (byte)(201);  // RR packet RTCP
			buffer[2] = (byte)(0);      // high bits for packet len  
			buffer[3] = (byte)(1);      // packet len in 32-bit words
			buffer[7] = (byte)(ssrcID & 0x00FF);
			buffer[6] = (byte)((ssrcID >> 8) & 0x00FF);
			buffer[5] = (byte)((ssrcID >> 16) & 0x00FF);
			buffer[4] = (byte)((ssrcID >> 24) & 0x00FF);	
			// build SDES item
			buffer[8] = (byte)(129);
			buffer[9] = (byte)(202);  // SDES packet RTCP
			buffer[10] = (byte)(0);     // high bits for packet len  
			buffer[11] = (byte)(4);     // packet len in 32-bit words
			buffer[15] = (byte)(ssrcID & 0x00FF);
			buffer[14] = (byte)((ssrcID >> 8) & 0x00FF);
			buffer[13] = (byte)((ssrcID >> 16) & 0x00FF);
			buffer[12] = (byte)((ssrcID >> 24) & 0x00FF);	
			buffer[16] = (byte)(VALUE_1); // SDES item type
			buffer[17] = (byte)(VALUE_3); // item length
			buffer[18] = (byte)('G');
			buffer[19] = (byte)('A');
			buffer[20] = (byte)('I');
			buffer[21] = (byte)(VALUE_2A); // SDES item type
			buffer[22] = (byte)(value_len); // item length
			if(value_len>0)
				buffer[23] = (byte)(itoa[0] & 0xFF);
			if(value_len>1)
				buffer[24] = (byte)(itoa[1] & 0xFF);
			if(value_len>2)
				buffer[25] = (byte)(itoa[2] & 0xFF);

			// zero the rest of the packet
			int len = 3;
			if (value_len<len) len=value_len;
			for (int i=0; i<(5-len); i++) {
				buffer[ (23+len+i) ] = (byte)(0);
			}
			return buffer;
		}
		
	}
///  INNER CLASS (PACKET BUILDER)
////////////////////////////////////////////////
}
