/*
 * Static helpers that read and write fields of a 12-byte RTP header in a byte array in big-endian
 * order: version, payload type, sequence number, timestamp and SSRC. Only getSeqNumber and getSSRC
 * check the array length. The other methods require an array long enough for the bytes they touch.
 */
package edu.taldetor.hep.panda.media;

public final class RTP{
	
	public static final int RTP_HEADER_LENGTH = 12;
	
	
	public static final byte VERSION = 0x02;
	public static final byte PADDING = 0x00;
	
	
	public static final byte getVersion (byte[] rtpPacket){
		byte res = 0x00000000;
		// Masks to unsigned before shifting so the top two bits come out as 0 to 3; a first byte
		// of 0x80 gives 2.
		res = (byte) ((0x000000ff & rtpPacket[0])>>6);		
		return res;
	}

	public static final byte getPayloadType (byte[] rtpPacket){
		byte res = 0x00000000;
		// Example: a second byte of 0xE0 yields payload type 96.
		res =  (byte) (0x0000007F & (0x000000ff & rtpPacket[1])); //remove marker bit
		return res;
	}

	public static final short getSeqNumber (byte[] rtpPacket){
		short res = 0x0000;
		if ((rtpPacket != null) && (rtpPacket.length >= 4)){
			// The result is a signed short, so sequence 65535 reads as -1; null or arrays under 4
			// bytes give 0.
			res = (short) (rtpPacket[2] << 8 | (0x000000FF & rtpPacket[3]));
		}
		
		return res;
	}

	public static final int getTimeStamp (byte[] rtpPacket){
		int res = 0x00000000;	
		// The result is a signed int, so timestamps of 2^31 or more come back negative.
		res = ((0x000000ff & rtpPacket[4])<<24) |
			  ((0x000000ff & rtpPacket[5])<<16) | 
			  ((0x000000ff & rtpPacket[6])<<8)  | 
			 	(0x000000ff & rtpPacket[7]);		
		return res;
	}

	public static final int getSSRC (byte[] rtpPacket){
		int res = 0x00000000;
		// Null or arrays under 12 bytes give 0, the same value as a real SSRC of 0.
		if ((rtpPacket != null) && (rtpPacket.length >= RTP_HEADER_LENGTH) && (rtpPacket.length > 11)){
			res = ((0x000000ff & rtpPacket[8]) <<24) |
					((0x000000ff & rtpPacket[9]) <<16) | 
					((0x000000ff & rtpPacket[10]) <<8) |
					 (0x000000ff & rtpPacket[11]);
		}
		return res;
	}
	
	public static final void setPayloadType(byte[] rtpPacket, int pt){
		// Example: a second byte of 0xE0 with pt 8 becomes 0x88; a pt above 127 is cut to its low
		// 7 bits.
		rtpPacket[1] =  (byte) (rtpPacket[1] & 0x80 | (byte)(pt & 0x0000007f)); // the marker bit is preserved
	}
	
	public static final void setSeqNumber(byte[] rtpPacket, short seqNum){
		// Writes the high byte then the low byte, the layout getSeqNumber reads back.
		rtpPacket[2] = (byte) (seqNum >> 8 & 0x000000ff);
		rtpPacket[3] = (byte) (seqNum & 0x000000ff);
	}
	
	public static final void setTimeStamp(byte[] rtpPacket, int timestamp) {
		// Writes the timestamp most significant byte first, the order getTimeStamp reads back.
		rtpPacket[4] = (byte) (timestamp >> 24 & 0x000000ff);
		rtpPacket[5] = (byte) (timestamp >> 16 & 0x000000ff);
		rtpPacket[6] = (byte) (timestamp >> 8 & 0x000000ff);	
		rtpPacket[7] =  (byte) (timestamp & 0x000000ff);	
	}
	
	public static final void setSSRC(byte[] rtpPacket, int SSRC){
		rtpPacket[8] =  (byte) (SSRC >> 24 & 0x000000ff);
		rtpPacket[9] =  (byte) (SSRC >> 16 & 0x000000ff);
		rtpPacket[10] =  (byte) (SSRC >> 8 & 0x000000ff);
		rtpPacket[11] =  (byte) (SSRC & 0x000000ff);
	}
	
}
