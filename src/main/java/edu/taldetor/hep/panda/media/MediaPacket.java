/*
 * Converts media packets to and from their wire form, encrypting in toBytes and decrypting in
 * readBuffer whenever the static ciphers are set. The ciphers are shared by all packets, so crypt
 * locks on each one.
 */
package edu.taldetor.hep.panda.media;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

/**
 * A media packet as it travels between client and server: a 15-byte header
 * (media, proto, destType as bytes; destID, panda, seq as big-endian ints)
 * followed by the RTP packet. With ciphers set, the RTP part is encrypted.
 */
public class MediaPacket {
	public static final int HEADER_LENGTH = 15;
	private static Cipher encryptCipher, decryptCipher;

	public int media;
	public byte proto;
	public int destType;
	public int destID;
	public int panda;
	public int seq;
	/**
	 * Starts empty, so toBytes on a fresh packet yields just the 15-byte header.
	 */
	private byte[] rtp = new byte[0];

	public static void setCiphers(Cipher encrypt, Cipher decrypt) {
		encryptCipher = encrypt;
		decryptCipher = decrypt;
	}

	public byte[] getRTP() {
		// Returns the internal array itself; changes made through it alter the packet.
		return rtp;
	}

	public int getRTPLength() {
		return rtp.length;
	}

	/** Takes a copy of the RTP packet and the routing fields. */
	public void setBuffer(byte[] data, int offset, int length, int media, byte proto, int destType, int destID, int panda) {
		// seq is not set here; it keeps its value, 0 on a new packet, until assigned.
		rtp = new byte[length];
		System.arraycopy(data, offset, rtp, 0, length);
		this.media = media;
		this.proto = proto;
		this.destType = destType;
		this.destID = destID;
		this.panda = panda;
	}

	public void readBuffer(byte[] data, int length) {
		readBuffer(data, 0, length);
	}

	/** Reads a packet in wire format from data, copying its RTP part. */
	public void readBuffer(byte[] data, int offset, int length) {
		ByteBuffer in = ByteBuffer.wrap(data, offset, length);
		// Header bytes are read signed, so a byte written from media 200 reads back as -56; values
		// 0 to 127 round-trip unchanged. Fewer than 15 bytes make ByteBuffer throw
		// BufferUnderflowException.
		media = in.get();
		proto = in.get();
		destType = in.get();
		destID = in.getInt();
		panda = in.getInt();
		seq = in.getInt();
		rtp = new byte[in.remaining()];
		in.get(rtp);
		if (decryptCipher != null) rtp = crypt(decryptCipher, rtp);
	}

	public byte[] toBytes() {
		byte[] body = encryptCipher != null ? crypt(encryptCipher, rtp) : rtp;
		// With 100 RTP bytes and no cipher the result is 115 bytes; with a cipher the body is the
		// cipher's output length.
		return ByteBuffer.allocate(HEADER_LENGTH + body.length).put((byte) media).put(proto).put((byte) destType)
				.putInt(destID).putInt(panda).putInt(seq).put(body).array();
	}

	private static byte[] crypt(Cipher cipher, byte[] data) {
		try {
			synchronized (cipher) {
				return cipher.doFinal(data);
			}
		} catch (Exception e) {
			// Cipher failures reach the caller of toBytes or readBuffer as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
