package edu.taldetor.hep.panda;

import edu.taldetor.hep.panda.utils.AudioEnergyCalc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class GenericClient {
	/**
	 * Id of the user as defined by Panda or Koala
	 */
	public int userID = -1;

	/**
	 * Type of client:
	 * <ul>
	 * <li>Parameters.TCP (from Panda/TCP)</li>
	 * <li>Parameters.UDP (from Panda/UDP or SP)</li>
	 * <li>Parameters.MOBILE (from Panda/TCP using wan address - can be public or private)</li>
	 * <li>Parameters.KOALA (from a Panda/UDP)</li>
	 * <li>PARAMETER.H323_KOALA (from a H.323)</li>
	 * <li>Parameters.H323 (from a H.323 or SIP)</li>
	 * <li>Parameters.SIP_KOALA (from a SIP)</li>
	 * </ul>
	 */
	public int type;

	/**
	 * Id in an online meeting
	 */
	public int roomID;

	/**
	 * Alias of the user
	 */
	public String alias;

	public String clientName;

	/**
	 * IP address of the user
	 */
	public String hostIP;

	/**
	 * InetAddress of LAN even if connecting from WAN
	 */
	public InetAddress localAddress;

	/**
	 * InetAddress of this user. It is the address Panda sees that can be a WAN or LAN address
	 */
	public InetAddress hostIPAddress;

	public Date lastTimeStamp;
	public String uniqueID = "undefined";
	public String osInfo = "undefined";
	public int seq = 0;
	public double packetLoss05 = 0, packetLoss10 = 0, packetLoss15 = 0;	
	public double lostPacket = 0;
	public double receivedPacket = 0;
	public boolean packetLossCalc = true;
	public long totalPacketseqLost = 0;
	public long totalPacketseqRcv = 0;
	public long totalPacketSize = 0;
	
	public double currentBandwidth = 0;
	public double estimatedBandwidth = 0;
	public int qualityStatus = 0;
	public long latency = 0;
	
	public boolean receivingAudio = true;
	public ArrayList selectedVideoSSRCList = new ArrayList();
	public boolean doLoopback = false;
	public boolean videoLoopback = false;	
	public Hashtable muteTable = new Hashtable();
	
	public int videoMode;
	
	public int videoSSRCSelected; 
	
	public AudioEnergyCalc audioEnergyCalc = new AudioEnergyCalc();
}
