/*
 * Splits an incoming byte stream into fixed 320-byte frames of big-endian 16-bit samples, runs
 * each frame through the inherited preprocessor, and returns the processed frames joined into one
 * array. Bytes that do not fill a whole frame wait in a ring buffer until the next call. The
 * constructor sizes the buffer and the frame array and decides whether per-frame processing runs,
 * so it must finish before process is used.
 */
package com.torvitix;

import android.util.Log;

public class AudioProcessor extends AudioPreprocessor {
   /**
    * Static, so every instance shares it; 320 bytes is 160 samples, and that sample count is what
    * the superclass receives.
    */
   private static int frameSize2 = 640 / 2;  // frame size in bytes
   private int bufferSize = 0;
   private RingBuffer queue;
   private byte[] frameBytes = null;
   private short[] frameSamples=null;
   private VoiceController listener;
   private boolean echoEnabled = false;

   public AudioProcessor(VoiceController p, SessionClient peerClient, float micRate) {
      super(frameSize2 / 2, (int)micRate);
      listener = p;
      bufferSize = 3200;
      byte b=SessionSettings.getTtl();
      System.out.println(R.insert("", 67) + bufferSize);
      System.out.println(ResourceLookup.valueOf(284, "") + micRate);
      System.out.println(R.insert("", 210) + (int)b);
      
      queue = new RingBuffer(bufferSize, false, false, null);
      frameSize2 = 640 / 2;
      
      try {
         System.out.println(ResourceLookup.valueOf(182, ""));
         // echoEnabled becomes true only if both setup calls return without a ProtocolException;
         // otherwise frames are only converted to samples and back, with no processing.
         initialize(-3);
         getAgcGainDb(1);
         echoEnabled = true;
      } catch (com.torvitix.ProtocolException e) {
         System.out.println(R.insert("", 51) + e);
      }
      
      frameBytes = new byte[frameSize2]; 
   }
   
   private final boolean adjustEchoState(boolean on) {
      if (SessionSettings.isVerboseEnabled() != on){
         setChannels(on ? 1 : 0);
      }
      try {
         // The write-back loop in process reads frameSamples after this call, so whatever the
         // inherited process(short[]) leaves in the array is what gets emitted.
         process(frameSamples);
         System.out.println(getChannels() + ResourceLookup.valueOf(174, "") + getNoiseEstimate());
      } catch (ProtocolException e) {
         System.out.println(R.insert("", 1269) + e);
         return false;
      }
      return true;
   }

   public byte[] process(byte[] bytes, int offset, int len){
      if (len == 0) return null;
      
      Log.e(ResourceLookup.valueOf(204, ""), R.insert("", 1617));
      
      // The queue also serves as the lock, so concurrent callers cannot interleave their writes
      // and frame reads.
      synchronized(queue) {
        queue.write(bytes, offset, len);
        // Holds bufferSize bytes, which is room for ten 320-byte frames; frame k is written
        // starting at offset 320*k.
        byte[] toProcess = new byte[bufferSize];
        int count = 0;
        // Example: with an empty queue, an 800-byte call yields two frames (count 2) and leaves
        // 160 bytes queued for the next call.
        while (queue.available() >= frameSize2) {
           queue.read(frameBytes);
           
           // big-endian byte pairs to 16-bit samples
           frameSamples = new short[frameSize2 / 2];
           // Masking the low byte stops sign extension: bytes 0x12, 0xF0 give 0x12F0 rather than
           // 0xFFF0.
           for(int i=0; i < frameSamples.length; i++)
              frameSamples[i] =  (short)((frameBytes[2 * i] << 8) | (frameBytes[2 * i + 1] & 0xff));
           
           if (echoEnabled) adjustEchoState(SessionSettings.isVerboseEnabled());
           
           // write the processed samples back as big-endian bytes
           for(int i=0; i < frameSamples.length; i++){
              toProcess[2 * i+1 + frameSize2 * count] = (byte)(frameSamples[i]);
              toProcess[2 * i + frameSize2 * count] = (byte)(frameSamples[i] >> 8);
           }
           
           count++;
        }
        // No complete frame was available, so null is returned and the partial bytes stay queued.
        if (count == 0) {
           System.out.println(count + R.insert("", 4) + queue.available() + " " + frameSize2);
           return null;
        }
        
        // Copies only the filled part, so the 800-byte example returns 640 bytes.
        byte[] processed = new byte[frameSize2 * count];
        for(int i=0; i < frameSize2 * count; i++) processed[i] = toProcess[i];
        return processed;  
      }
   }
}
