/*
 * Decodes a source of fixed 33-byte packets into 320-byte frames with GsmDecoder and buffers them
 * in a 16000-byte ring. Its reported format is 8000 Hz, 16-bit mono in the source's byte order.
 * Each frame is therefore 160 samples, or 20 ms, and the ring holds one second.
 */
package com.torvitix;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SpeexDecodingStream extends BlockInputStream
{
    private GsmDecoder decoder;
    private byte frameBuffer[];
    private byte packetBuffer[];
    private RingBuffer ring;
    private byte silenceBuffer[];
    private BlockInputStream sourceStream;

    public SpeexDecodingStream(BlockInputStream input)
    {
        super(new ByteArrayInputStream(new byte[0]), new AudioFormat(CodecResolver.getOrCreate(R.insert("",186)), 8000F, 16, 1, 2, 8000F, input.getSource().isBigEndian()), -1L);
        sourceStream = input;
        decoder = new GsmDecoder();
        frameBuffer = new byte[320];
        packetBuffer = new byte[33];
        silenceBuffer = new byte[320];
        ring = new RingBuffer(16000, false, false, null);
    }

    // decodes packets into the ring until it holds at least i bytes; a packet that fails to decode becomes silence
    private final void fillBuffer(int i)
    {
        int j = 0;
        while(ring.available() < i)
        {
            try
            {
                j = sourceStream.read(packetBuffer, 0, packetBuffer.length);
            }
            catch(IOException e)
            {
                break;
            }
            // A short or failed read ends filling, and the bytes of a partial packet are not kept.
            if(j != packetBuffer.length)
                break;
            try
            {
                decoder.decodeFrames(packetBuffer, 0, frameBuffer, 0, true);
            }
            catch(ProtocolException e)
            {
                // Writing a full frame of silence keeps one 320-byte frame per packet even when
                // decoding fails.
                ring.write(silenceBuffer);
                continue;
            }
            ring.write(frameBuffer);
        }
    }

    public int read()
    {
        System.out.println(R.insert("",236));
        return -1;
    }

    public int read(byte buffer[], int offset, int length)
    {
        // Only a whole multiple of getLimit() is returned, yet the ring is filled toward the full
        // length, which can leave the remainder buffered for the next call.
        int k = (int)((long)length - (long)length % getLimit());
        fillBuffer(length);
        return ring.read(buffer, offset, k);
    }
}
