/*
 * Decodes an encoded block stream into mono 16-bit audio: read has fillQueue push SpeexDecoder
 * output into a RingBuffer until enough bytes wait, then returns whole frames. The superclass
 * wraps an empty stream, so data comes only from sourceStream.
 */
package com.torvitix;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ProcessedAudioStream extends BlockInputStream {

private SpeexDecoder processor;

private byte[]    outputBuffer;
private byte[]    readBuffer;
private byte[]    fallbackBuffer;
private int       frameSize = 320;   // by default, frameSize for 8khz 16bit mono
private RingBuffer   queue;
private BlockInputStream sourceStream;
private int          rateIndex;

public ProcessedAudioStream(BlockInputStream in, float samplerate, boolean b16Bit) { 
    super(  
    	  new ByteArrayInputStream(new byte[0]),
          new AudioFormat(
                    CodecResolver.getOrCreate(R.insert("",11)),
                    samplerate,
                    16,
                    1,
                    2,
                    samplerate,
                    b16Bit), -1L);
    this.sourceStream = in;

    // 320 bytes are 160 16-bit samples, 20 ms at 8 kHz; 640 and 1280 keep 20 ms at 16 and 32 kHz.
    // Any other rate keeps 320 and rateIndex 0.
    if( samplerate == 8000.0f ) {
        rateIndex = 0;
    }
    else if( samplerate == 16000.0f ) {
        frameSize = 640;
        rateIndex = 1;
    }
    else if( samplerate == 32000.0f ) {
        frameSize = 1280;
        rateIndex = 2;
    }
    processor    = new SpeexDecoder((int)samplerate,16);
    processor.setFrameSize(frameSize/2);
    outputBuffer = new byte[frameSize];
    readBuffer   = new byte[100];
    fallbackBuffer = new byte[frameSize];
    queue = new RingBuffer(64000,false,false,null);
    try {
        processor.initDecoder(rateIndex);
    }
    catch (ProtocolException e) {
        e.printStackTrace();
    }
}

private final void fillQueue(int len) {
    int size = 0;

    // Each pass reads up to 100 bytes and queues exactly one frame; a zero-length read or an
    // IOException stops early, -1 calls decode with true and no new bits, and a ProtocolException
    // queues the zero-filled fallbackBuffer instead.
    while( queue.available() < len ) {
        try {
           size = sourceStream.read(readBuffer);
        } 
        catch (IOException e) { break; }
        if( size == 0 ) break;
        
        try {
           if( size == -1 ) {
        	   processor.decode(outputBuffer,true);
           }
           else {
        	   processor.readBits(readBuffer,size);
        	   processor.decode(outputBuffer,false);
           }
        } catch (ProtocolException e) {
            System.out.println(e);
            queue.write(fallbackBuffer);
            continue;
        }
        queue.write(outputBuffer);
    }
}


@Override
public int read() {
    System.out.println(StringTable.valueOf(5,""));
    return -1;
}

@Override
public int read(byte b[], int offs, int len) {
           // Rounds len down to a multiple of getFrameSize(), while fillQueue still aims at the
           // full len.
           int frames = (int)(len - ( len % getFrameSize()));
           fillQueue(len);
           return queue.read(b, offs, frames);
}

}
