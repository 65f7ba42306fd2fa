/*
 * Builds a binary control packet in a big-endian ByteBuffer viewed as 32-bit words. It starts with
 * a preset sequence of header words, followed by either two command value words or a
 * NUL-terminated UTF-16 state name padded to a word boundary. Callers construct the packet and may
 * set the subtype and values through createCommand. They then read the bytes with
 * getPacketByteArray and the size with getPacketLength.
 */
package edu.taldetor.hep.panda.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;

public class MBoneRemoteControlPacket {
	
	private int packetLength;
	private ByteBuffer buf;
	private IntBuffer intBuf;
	private CharBuffer charBuf;
	
	public MBoneRemoteControlPacket () {
		// 13 words of 4 bytes each; word 8 already carries length 4 in its low half.
		packetLength = 52;
		buf = ByteBuffer.allocate(this.packetLength);
		intBuf = buf.asIntBuffer();
		intBuf.put(0x80c90001);
		intBuf.put(0x66666666);
		intBuf.put(0x81ca0005);
		intBuf.put(0x66666666);
		intBuf.put(0x010a6b6f);
		intBuf.put(0x616c6140);
		intBuf.put(0x76727673);
		intBuf.put(0x00000000);
		intBuf.put(0x80cc0004);
		intBuf.put(0x66666666);
		intBuf.put(0x56525653);
		intBuf.put(0x00000000);
		intBuf.put(0x00000000);
	}
	
	public MBoneRemoteControlPacket (String stateName) {
		// The name takes 2 bytes per char, and since that is even the padding is 2 or 4, always
		// leaving room for the 2-byte NUL. Example: 5 chars take 10 bytes, padding is 2, the
		// packet is 56 bytes and the length field is 2+3=5.
		int padding = 4 - ((stateName.length() << 1) & 0x00000003);
		this.packetLength = (stateName.length() << 1) + 44 + padding; 
		buf = ByteBuffer.allocate(this.packetLength);
		intBuf = buf.asIntBuffer();
		intBuf.put(0x80c90001);
		intBuf.put(0x66666666);
		intBuf.put(0x81ca0005);
		intBuf.put(0x66666666);
		intBuf.put(0x010a6b6f);
		intBuf.put(0x616c6140);
		intBuf.put(0x76727673);
		intBuf.put(0x00000000);
		intBuf.put(0x80cc0000);
		intBuf.put(0x66666666);
		intBuf.put(0x56525653);
		// Writes (2n+padding)/4 zero words after the 11 header words, reaching the end of the
		// buffer.
		for (int i = 0; i < (((stateName.length() << 1) + padding)/4); i++){
			intBuf.put(0x00000000);
		}
		((Buffer) buf).position(44);
		charBuf = buf.asCharBuffer();
		charBuf.put(stateName+'\0');
		setLength(2 +((stateName.length() << 1) + padding)/4);
		
	}
	
	public void createCommand (int subtype) {
		setSubtype(subtype);
	}
	
	public void createCommand (int subtype, int subtypeValue1, int subtypeValue2) {
		setSubtype(subtype);
		setSubtypeValue1(subtypeValue1);
		setSubtypeValue2(subtypeValue2);
	}
	
	/**
	 * Returns the live backing array, not a copy, so later setter calls show up in it.
	 */
	public byte[] getPacketByteArray() {
		return buf.array();
	}

	public int getPacketLength() {
		return packetLength;
	}
	
	/**
	 * Replaces only the low 16 bits of word 8, bytes 32 to 35; a value above 0xffff spills into
	 * the high half.
	 */
	public void setLength(int packetLengthInt32){
		intBuf.put(8,(intBuf.get(8) & 0xffff0000) | packetLengthInt32);
	}
	
	public void setSubtype(int subtype){
		// Clears bits 24 to 28 and ORs in the subtype, so values 0 to 31 fit and larger ones spill
		// into the top three bits. Example: 0x80cc0004 with subtype 3 becomes 0x83cc0004.
		intBuf.put(8, (intBuf.get(8) & 0xe0ffffff) | subtype << 24);
	}
	
	public void setSubtypeValue1(int subtypeValue1){
		// Word 11 is bytes 44 to 47; in a packet built from a state name it holds the start of the
		// name.
		intBuf.put(11, subtypeValue1);
	}
	
	public void setSubtypeValue2(int subtypeValue2){
		intBuf.put(12, subtypeValue2);
	}
	
	
}
