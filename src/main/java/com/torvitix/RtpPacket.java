/*
 * Reads and writes RTP header fields in place inside a caller-supplied byte array, with length
 * marking the bytes in use. The fixed header takes 12 bytes, followed by 4 bytes per CSRC and then
 * the payload. Multi-byte fields are big-endian. Construction stamps version 2, payload type 15
 * and random sequence, timestamp and SSRC values from Clock.
 */
package com.torvitix;

public class RtpPacket {
    /**
     * The array passed to the constructor is stored as is and getBuffer returns the same
     * reference, so outside writes change the packet.
     */
    public byte buffer[];

    /**
     * Number of bytes in use, header included; the length >= 12 guards skip field access when it
     * is shorter than the fixed header.
     */
    public int length;

    /**
     * The buffer must hold at least 12 bytes, because reset writes header fields immediately.
     */
    public RtpPacket(byte buf[], int len) {
        this.buffer = buf;
        this.length = len;
        if (length < 12) {
            length = 12;
        }
        reset(15);
    }

    private static boolean isBitSet(byte bv, int num) {
        return ((bv >> num) & 1) == 1;
    }

    /**
     * Clearing works by setting the bit and then XOR-ing it away: b=0x80, num=7 gives 0x80 and
     * then 0x00.
     */
    private static byte setBit(boolean forward, byte b, int num) {
        if (forward) {
            return (byte) (b | (0x01 << num));
        }
        return (byte) ((b | (0x01 << num)) ^ (0x01 << num));
    }

    private static int readInt(byte b[], int begin, int end) {
        return (int) readUnsigned(b, begin, end);
    }

    /**
     * Big-endian: bytes 0x01 0x02 give 258.
     */
    private static long readUnsigned(byte b[], int begin, int end) {
        long v = 0;
        for (int i = begin; i < end; i++) {
            byte bv = b[i];
            v = (v << 8) + (bv & 0xff);
        }
        return v;
    }

    private static void writeInt(int v, byte b[], int begin, int end) {
        writeBytes(v, b, begin, end);
    }

    /**
     * Writes from the last index backwards, least significant byte first, so the value ends up
     * big-endian and only its low (end-begin) bytes are kept.
     */
    private static void writeBytes(long v, byte b[], int begin, int end) {
        long nv = v;
        for (int i = end - 1; i >= begin; i--) {
            b[i] = (byte) (nv % 256);
            nv = nv >> 8;
        }
    }

    public void setPayloadType(int num) {
        if (length >= 12) {
            // Keeps the marker bit and stores the low 7 bits: with buffer[1]=0x80, type 15 gives
            // 0x8F.
            buffer[1] = (byte) ((buffer[1] & (1 << 7)) | (num & 0x7f));
        }
    }

    /**
     * Grows by 4 bytes per CSRC, so setting CSRCs moves where the payload begins.
     */
    public int getHeaderLength() {
        if (length >= 12) {
            int nCsrcs = getCsrcCount();
            return 12 + 4 * nCsrcs;
        }
        return length;
    }

    public void setHeader(int payload, int seqNumber, long timestamp, long ssrc) {
        // The version is written first; the other fields each touch separate bits or bytes.
        setVersion(2);
        setPayloadType(payload);
        setSequenceNumber(seqNumber);
        setTimestampField(timestamp);
        setSsrc(ssrc);
    }

    public long getTimestamp() {
        if (length >= 12) {
            return readUnsigned(buffer, 4, 8);
        }
        return 0;
    }

    public void setMarker(boolean bval) {
        if (length >= 12) {
            buffer[1] = setBit(bval, buffer[1], 7);
        }
    }

    public boolean hasExtension() {
        if (length >= 12) {
            return isBitSet(buffer[0], 4);
        }
        return false;
    }

    public int getPayloadType() {
        if (length >= 12) {
            return buffer[1] & 0x7f;
        }
        return -1;
    }

    public void setSsrc(long ssrc) {
        if (length >= 12) {
            writeBytes(ssrc, buffer, 8, 12);
        }
    }

    public void reset(int payload) {
        long ssrc = Clock.nextLong();
        initialize(payload, ssrc);
    }

    public int getPayloadSize() {
        if (length >= 12) {
            return length - getHeaderLength();
        }
        return 0;
    }

    public void setPayloadSize(int size) {
        // Uses the current CSRC count, so CSRCs should be set before the payload size.
        length = getHeaderLength() + size;
    }

    /**
     * Copies size bytes right after the header; the array must have room for header length plus
     * size.
     */
    public void setPayload(byte[] pl, int size) {
        if (length >= 12) {
            int hl = getHeaderLength();
            for (int i = 0; i < size; i++) {
                buffer[hl + i] = pl[i];
            }
            length = hl + size;
        }
    }

    public void setCsrcs(long[] csrcs) {
        if (length >= 12) {
            int nCsrcs = csrcs.length;
            // The count field is 4 bits, so at most 15 CSRCs fit; with 20 given, only the first 15
            // are written.
            if (nCsrcs > 15) {
                nCsrcs = 15;
            }
            // Shifting right and then left keeps the upper four bits (version, padding, extension)
            // and replaces the count.
            buffer[0] = (byte) (((buffer[0] >> 4) << 4) + nCsrcs);
            for (int i = 0; i < nCsrcs; i++) {
                writeBytes(csrcs[i], buffer, 12 + i * 4, 12 + i * 4 + 4);
            }
        }
    }

    /**
     * Returns a new array holding the bytes from the end of the header up to length.
     */
    public byte[] getPayload() {
        int hl = getHeaderLength();
        byte[] payload = new byte[length - hl];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = buffer[hl + i];
        }
        return payload;
    }

    public void setVersion(int version) {
        if (length >= 12) {
            // Only 2 bits are kept; version 2 puts 0x80 into the top of byte 0 and leaves its low
            // 6 bits alone.
            int vvalue = (version & 0x03) << 6;
            buffer[0] = (byte) ((buffer[0] & 0x3f) | vvalue);
        }
    }

    public void setTimestampField(long timestamp) {
        if (length >= 12) {
            writeBytes(timestamp, buffer, 4, 8);
        }
    }

    public boolean hasPadding() {
        if (length >= 12) {
            return isBitSet(buffer[0], 5);
        }
        return false;
    }

    public long getSsrc() {
        if (length >= 12) {
            return readUnsigned(buffer, 8, 12);
        }
        return 0;
    }

    public void setExtension(boolean bval) {
        if (length >= 12) {
            buffer[0] = setBit(bval, buffer[0], 4);
        }
    }

    public int getSequenceNumber() {
        if (length >= 12) {
            // Reads an unsigned 16-bit value in the range 0 to 65535.
            return readInt(buffer, 2, 4);
        }
        return 0;
    }

    public void setPadding(boolean bval) {
        if (length >= 12) {
            buffer[0] = setBit(bval, buffer[0], 5);
        }
    }

    public void initialize(int payload, long ssrc) {
        // The sequence number and timestamp are random; only the SSRC comes from the caller.
        int seqNumber = Clock.nextInt();
        long timestamp = Clock.nextLong();
        setHeader(payload, seqNumber, timestamp, ssrc);
    }

    public long[] getCsrcs() {
        int nCsrcs = getCsrcCount();
        long[] csrcs = new long[nCsrcs];
        for (int i = 0; i < nCsrcs; i++) {
            csrcs[i] = readUnsigned(buffer, 12 + i * 4, 12 + i * 4 + 4);
        }
        return csrcs;
    }

    public int getVersion() {
        if (length >= 12) {
            return (buffer[0] >> 6) & 0x03;
        }
        return 0;
    }

    public int getCsrcCount() {
        if (length >= 12) {
            // The low 4 bits of the first byte, so 0 to 15.
            return buffer[0] & 0xf;
        }
        return 0;
    }

    public boolean hasMarker() {
        if (length >= 12) {
            return isBitSet(buffer[1], 7);
        }
        return false;
    }

    public void setSequenceNumber(int seq) {
        if (length >= 12) {
            // Only the low 16 bits of seq reach the buffer.
            writeInt(seq, buffer, 2, 4);
        }
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }
}
