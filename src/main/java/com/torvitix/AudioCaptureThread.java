/*
 * Captures mono 16-bit PCM from the Android microphone on its own worker thread and hands
 * timestamped frames to an AudioSendThread encoder. While the output is muted and the encoder is
 * not ready, it also feeds the level meter and nudges the output fade up or down. The constructor
 * sets logging flags from system properties and starts the worker. The worker's run either idles
 * in waitForStop (when warmupSeconds is positive) or loops in captureAudio. Both paths build the
 * format from the CodecTable entry for RtpSession.getTtl() and create the encoder. stop clears
 * running and interrupts the worker, and the loop then releases the recorder and shuts the encoder
 * down.
 */
package com.torvitix;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

/** this class is responsible for retrieving audio from the
 * microphone.  It constantly reads data from the microphone
 * and hands it to the encoder thread. */
public class AudioCaptureThread extends LevelMeter implements Runnable
{
  /**
   * Static, so it is shared by every capture instance; captureAudio derives the per-read byte
   * count from it.
   */
  private static long sampleClock = Settings.pollInterval;
  private static long bufferDuration = Settings.bufferLimit;
  public static long buildTable()
  { return sampleClock; }
  
  public static void setSampleClock(long clock)
  { sampleClock = clock; }

  public static long getBufferDuration()
  { return bufferDuration; }
  
  public static void setBufferDuration(long x)
  { bufferDuration = x; }
  
  private String sessionKey = null;
  /**
   * The platform property value is compared in the constructor to decide test mode, and it is
   * prefixed to the start-up log line.
   */
  private String platformName = System.getProperties().getProperty(ResourceLookup.valueOf(200, ""));
  /**
   * Test mode makes getActiveFormat return fallbackFormat instead of audioFormat, and it changes
   * the shutdown steps after the capture loop.
   */
  private boolean testMode = false;
  private boolean verboseLogs = false;
  private boolean traceFrames = false;
  private boolean logTiming = false;
  /**
   * Level thresholds for the gain logic: above highLevel is too loud, above midLevel up to
   * highLevel is left alone, and at or below lowLevel counts as quiet.
   */
  private int highLevel = 90;
  private int midLevel = 70;
  private int lowLevel = 20;
  private boolean autoGain = true;
  private double smoothedLevel = 0.;
  /**
   * Volatile because pauseCapture and resumeCapture run on other threads while the capture loop
   * reads it every iteration.
   */
  private volatile boolean capturing = true;
  /**
   * Milliseconds slept after each read. setPacketDelay clamps it to 1..18, but the field is public
   * and can be assigned outside that range.
   */
  public int packetDelay = 18;
  private byte [] readBuffer;
  
  AudioRecord recorder;      

  private short [] sampleBuffer;
  
  /**
   * Volatile because stop clears it from another thread while the capture loop or waitForStop
   * keeps polling it.
   */
  private volatile boolean running;

  public AudioSendThread encoder;
  
  private VoiceController controller;
  private byte [] scratchBuffer;
  
  private int frameBytes;
  
  private int readSize;
  
  private int deviceId;
  
  private com.torvitix.AudioFormat audioFormat;
  private com.torvitix.AudioFormat fallbackFormat;
  
  /** instantiates an audio capture thread for the given key.
   * This thread retrieves data from its source and transmits it to the encoder thread.
   *
   * @param output the transmit/receive handler associated with this microphone instance
   * @param key the session key of this recording instance
   * @throws IllegalStateException if the version is not supported
   */
  public AudioCaptureThread(VoiceController output, String key) throws IllegalStateException
  { 
    this.output = output;
    this.sessionKey = key;
    
    // Test mode is entered only when the platform property matches. The nested checks then turn on
    // the verbose, frame-trace and timing flags, each announced on standard output.
    if (platformName.equalsIgnoreCase(R.insert("", 238))) {
      testMode = true;
      if (System.getProperties().getProperty(R.insert("", 4)).indexOf(ResourceLookup.valueOf(-79, "")) != -1) {
        verboseLogs = true;
        System.out.println(ResourceLookup.valueOf(53, ""));
      }
      if (System.getProperties().getProperty(R.insert("", 3)).indexOf(R.insert("", 144)) != -1) {
        traceFrames = true;
        System.out.println(R.insert("", 144));
      }
      if (System.getProperties().getProperty(R.insert("", 250)).equalsIgnoreCase(R.insert("", 4))) {
        logTiming = true;
        System.out.println(ResourceLookup.valueOf(120, ""));
      }
    }
    // This check runs after the test-mode block, so this property can switch timing logs off even
    // when test mode enabled them.
    if (System.getProperties().getProperty(ResourceLookup.valueOf(-65, "")) != null) {
      if (System.getProperties().getProperty(ResourceLookup.valueOf(104, ""))
          .compareToIgnoreCase(ResourceLookup.valueOf(119, "")) == 0)
        logTiming = false;
    }
    // Set before the worker starts so that run and captureAudio see it as true.
    running = true;
    controller = output;
    
    // The worker runs this object's run method. It is started before its priority is raised, so it
    // may begin capturing at normal priority.
    super.worker = new Thread(this);
    super.worker.setName(ResourceLookup.valueOf(7, ""));
    super.worker.start();
    super.worker.setPriority(Thread.MAX_PRIORITY);
    VoiceController.logMessage(platformName +R.insert("", 1333)+
        frameBytes+""+
        ResourceLookup.valueOf(48, "")+super.worker.getId()); 
    
  }

   /** captures audio from the microphone until the thread is stopped
    */
   public void captureAudio()
   { if (!running) return;
     
     // decide the buffer size
    deviceId = RtpSession.getTtl();
    // The codec entry supplies the sample rate and channel count. The frame size is channels*2
    // bytes because each sample is 16 bits.
    com.torvitix.AudioFormat audioParams = CodecTable.get(deviceId).settings;
    audioFormat = new com.torvitix.AudioFormat(com.torvitix.AudioFormat.Encoding.PCM_SIGNED,
              audioParams.getSampleRate(), 16, audioParams.getChannels(), audioParams.getChannels()*2,
              audioParams.getSampleRate(), true);
    if (TorviTix.debugLog)
      System.out.println(R.insert("", 132)+audioParams.getSampleRate()); 
    // The derived byte count is rounded down to a multiple of 320 on the next line: for example,
    // 1000 becomes 1000 - 1000 % 320 = 960.
    frameBytes = (int) RateMath.scaleBy(AudioCaptureThread.sampleClock, audioFormat);
    frameBytes -= frameBytes % 320;
    if (TorviTix.debugLog)
      Log.e(R.insert("", 5), frameBytes+ResourceLookup.valueOf(232, "")+
          AudioRecord.getMinBufferSize((int)audioParams.getFrameRate(), AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
    // On Honeycomb or later the VOICE_COMMUNICATION source is used, otherwise the plain MIC. Both
    // open a mono 16-bit recorder at the codec frame rate with twice the platform minimum buffer
    // size (<<1).
    if (TorviTix.isHoneycombOrLater)
      recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
          (int)audioParams.getFrameRate(),
          AudioFormat.CHANNEL_CONFIGURATION_MONO,
          AudioFormat.ENCODING_PCM_16BIT,  AudioRecord.getMinBufferSize((int)audioParams.getFrameRate(),
          AudioFormat.CHANNEL_CONFIGURATION_MONO,
          AudioFormat.ENCODING_PCM_16BIT) <<1);  
    else
      recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
          (int)audioParams.getFrameRate(),
          AudioFormat.CHANNEL_CONFIGURATION_MONO,
          AudioFormat.ENCODING_PCM_16BIT,  AudioRecord.getMinBufferSize((int)audioParams.getFrameRate(),
          AudioFormat.CHANNEL_CONFIGURATION_MONO,
          AudioFormat.ENCODING_PCM_16BIT) <<1);  

    running = true;
    // If the recorder did not initialize, nothing is captured. Instead a mode switch on the
    // controller is scheduled and captureAudio returns.
    if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
    { 
      VoiceController.logMessage(ResourceLookup.valueOf(78, ""));
      // For ids other than 97 the controller goes to mode 0. For id 97 it goes to mode 2, and the
      // two 97 branches differ only in whether they first set or remove a system property.
      if (RtpSession.getTtl() != 97)
      {
        // The switch runs on its own thread after a 100 ms sleep, so captureAudio does not wait on
        // setMode.
        Thread switchMode = new Thread()
        { public void run()
          { try { this.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
            output.setMode(0);
          }
        };
        switchMode.start();
      }
      else if (RtpSession.getTtl() == 97 && System.getProperties().getProperty(ResourceLookup.valueOf(152, ""))==null)
      { Thread switcher = new Thread()
        { public void run()
          { try 
            { this.sleep(100); } catch (InterruptedException ex) 
          { ex.printStackTrace(); }
          output.setMode(2);
          }
        };
        System.getProperties().setProperty(R.insert("", 4), ResourceLookup.valueOf(6, ""));
        switcher.start();
      }
      else if (RtpSession.getTtl() == 97 && System.getProperties().getProperty(R.insert("", 855)) != null)
      { Thread switcher = new Thread()
        { public void run()
          { try 
            { this.sleep(100); } catch (InterruptedException ex) 
          { ex.printStackTrace(); }
          output.setMode(2);
          }
        };
        System.getProperties().remove(ResourceLookup.valueOf(296, ""));
        switcher.start();
      }
    }
    else
    { com.torvitix.AudioFormat outFormat = CodecTable.get(deviceId).settings;
      // The encoder is created only once the recorder is usable. readSize comes from the encoder's
      // frame size, so each read fills exactly one encoder frame. sampleBuffer holds readSize/2
      // shorts.
      this.encoder = new AudioSendThread(controller, this,
        outFormat.getSampleRate());
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
      recorder.startRecording();
      // Loop-local state: last_sour is the start time of the current run of close reads, and
      // dupfac is its length. key_rss and key_rms count loud and quiet streaks, and rms_factor
      // counts consecutive low-level frames.
      long last_sour =0;
      int dupfac = 0;
      int key_rss = 0;
      int key_rms = 0;
      int rms_factor = 0;
      double smoothed_rss = 0;
      readSize = encoder.getFrameSize();
      
      readBuffer = new byte[readSize];
      scratchBuffer = new byte[readSize];
      sampleBuffer = new short[readSize/2];
      while(running)
      { 
        // While paused the recorder is still read and the data thrown away, so its buffer keeps
        // draining. Incoming data is still polled, the frame count shows 0, and the loop sleeps 10
        // ms.
        if (!capturing)
        { recorder.read(readBuffer, 0, readSize);
          if (encoder != null)
            encoder.pollIncoming();
          controller.setFrameCountValue(0);
          try { Thread.sleep(10); } catch (InterruptedException ex) {}
          continue; }
        try {

          int len = recorder.read(readBuffer, 0, readSize);
          // A zero or negative read (no data or an error code) is skipped after a 1 ms sleep.
          if (len <=0  )
          { try { Thread.sleep(1); } catch (InterruptedException ex) {} 
            continue;
          } 
          // Metering happens only while the encoder is not ready and the output is muted.
          // smoothedLevel averages the previous value with the right-channel level.
          if (!encoder.encoderReady && output.isMuted())
          {
            write(getActiveFormat(), readBuffer, 0, readSize);
            smoothedLevel = Math.abs((getRightLevel() + smoothedLevel)/2.);
            controller.setFrameCountValue(leftLevel);
          }
     
          // Wall-clock capture time in milliseconds, used as the packet timestamp.
          long currentTime = new Date().getTime();
          
          // spread timestamps of frames read within the same millisecond
          if (currentTime-1 <= last_sour)
            currentTime += 20*++dupfac;
          else
          { dupfac = 0;
            last_sour = currentTime; }
          // The packet is built from readBuffer, which the next read overwrites, together with the
          // real byte count len.
          encoder.enqueueOutgoing(new AudioPacket(readBuffer, len, currentTime));
          // The same muted and encoder-not-ready condition gates the gain logic. smoothed_rss
          // averages with the left level and is forced to 1 when it reaches exactly 0.
          if (!encoder.encoderReady && output.isMuted())
          { smoothed_rss = Math.abs(
                ((getLeftLevel() + smoothed_rss)/2.)); 
            
            if (smoothed_rss == 0.) smoothed_rss = 1;
            
            // rms_factor counts consecutive frames with smoothedLevel below lowLevel. Both streak
            // counters are cleared only when it hits exactly 100, so a long quiet stretch resets
            // them once.
            if (smoothedLevel < lowLevel)
            { if (rms_factor == 100)
              { key_rms = 0; key_rss = 0; }
              ++rms_factor; }
            else
              rms_factor = 0;
            // The input counts as quiet when smoothed_rss is at most midLevel while smoothedLevel
            // is above lowLevel. The fade rises only when key_rms is already above 30, which is
            // the 32nd consecutive quiet frame.
            if ((smoothed_rss > lowLevel && smoothed_rss <= midLevel && smoothedLevel > lowLevel) ||
                (smoothed_rss <=lowLevel && smoothedLevel > lowLevel))
            { key_rss = 0;
              // raise the gain after a sustained quiet stretch
              if (key_rms > 30)
              {  
                // The fade is capped at 4. With volume 1.0 it is 128/90, about 1.42.
                double fade = Math.min(4.0, this.output.getVolume()*128./highLevel);
                this.output.setFade(fade);
                key_rms =0;
              }
              else key_rms++;
            }
         
            // A level between midLevel and highLevel is acceptable, so both streaks restart.
            if (smoothed_rss > midLevel && smoothed_rss <= highLevel) 
            { key_rms =0; key_rss= 0; }
            // lower the gain when the input stays too loud
            if (smoothed_rss > highLevel )
            { 
              key_rms= 0; 
         
              // A loud streak acts on its fifth frame, once key_rss is past 3. With volume 1.0 the
              // fade becomes 90/128, about 0.70.
              if (key_rss > 3)
              { double fade = this.output.getVolume()*highLevel / 128.;
                this.output.setFade(fade);
                key_rss = 0; key_rms =0;
              }
              else
                ++key_rss;
            }
         
          }
          if (len >= 0)
          { Thread.sleep(packetDelay);
          }
        }
        catch (Exception e)
        {
          // Any exception, including the InterruptedException that stop causes during the sleep,
          // skips to the next check of running, so an interrupt ends the loop promptly.
          continue;
        }
        if (TorviTix.debugLog && !running)
          System.out.println(R.insert("", 274)); 
        
        if (false && testMode)
        { try
          { int read = ((BlockInputStream)null).read(readBuffer, 0, readSize);
            if (!encoder.encoderReady && output.isMuted())
            {
              write(getActiveFormat(), readBuffer, 0, readSize);
              smoothedLevel = Math.abs((getRightLevel() + smoothedLevel)/2.);
              controller.setFrameCountValue(leftLevel);
            }
            encoder.readInput(readBuffer, 0, read);
            if (!encoder.encoderReady && output.isMuted())
            { smoothed_rss = Math.abs(
                  ((getLeftLevel() + smoothed_rss)/2.)); 
              
              if (smoothed_rss == 0.) smoothed_rss = 1;
              
              if (smoothedLevel < lowLevel)
              { if (rms_factor == 100)
                { key_rms = 0; key_rss = 0; }
                ++rms_factor; }
              else
                rms_factor = 0;
              if ((smoothed_rss > lowLevel && smoothed_rss <= midLevel && smoothedLevel > lowLevel) ||
                  (smoothed_rss <=lowLevel && smoothedLevel > lowLevel))
              { key_rss = 0;
                if (key_rms > 30)
                {  
                  double fade = Math.min(4.0, this.output.getVolume()*128./highLevel);
                  this.output.setFade(fade);
                  key_rms =0;
                }
                else key_rms++;
              }
           
              if (smoothed_rss > midLevel && smoothed_rss <= highLevel) 
              { key_rms =0; key_rss= 0; }
              if (smoothed_rss > highLevel )
              { 
                key_rms= 0; 
           
                if (key_rss > 3)
                { double fade = this.output.getVolume()*highLevel / 128.;
                  this.output.setFade(fade);
                  key_rss = 0; key_rms =0;
                }
                else
                  ++key_rss;
              }
           
            }
          } catch (Exception ex) {}
        }
         
      }
      // After the loop exits, the recorder is stopped and released and the encoder is shut down.
      if (!testMode)
      { recorder.stop();
        recorder.release();
      }
      else
      { try { ((BlockInputStream)null).close(); }
        catch (IOException e) { System.out.println(ResourceLookup.valueOf(158, "")); e.printStackTrace(); }
        try { ((BlockInputStream)null).close(); } catch (IOException ex) { ex.printStackTrace(); }
        recorder.stop();
        recorder.release();
      }    
      encoder.shutdown();
    }
   }
   
   /**
    * The loop keeps running and draining the recorder; it just stops sending packets until
    * resumeCapture.
    */
   public void pauseCapture()
   { capturing = false; }
   
   public void resumeCapture()
   { capturing = true; }
   
  /** gets the session key associated with this recording instance
   * 
   * @return the session key
   */
  public String getSessionKey()
  { return sessionKey; }
  
  /** sets the time in milliseconds that will be waited in between packet
   * reads.  The value is limited to the range 1 to 18.
   *
   * @param packetDelay the new time to wait between each packet read
   */
  public void setPacketDelay(int packetDelay)
  { this.packetDelay = packetDelay > 18 ? 18 : packetDelay; 
    // Clamps to 1..18: for example, 25 becomes 18, and 0 or -5 becomes 1.
    this.packetDelay = this.packetDelay <= 0 ? 1 : this.packetDelay;
  }
  /** gets the time in milliseconds that will be waited in between packet reads
   *
   * @return the current time between packet reads
   */
  public int getPacketDelay()
  { return packetDelay; }

  /**
   * A positive warmupSeconds means the microphone is never opened; the thread only builds the
   * encoder and waits.
   */
  public void run() {
    if (VoiceController.warmupSeconds > 0)
      waitForStop();
    else
      captureAudio();
  }
  
  /**
   * The interrupt cuts short any sleep in the loops, so the thread notices running is false before
   * waitForWorker is called.
   */
  public void stop() throws InterruptedException {
    this.running = false;
    if (super.worker != null)
      super.worker.interrupt();
    waitForWorker();
  }
  
  /**
   * Builds the same format and encoder as captureAudio, without a recorder, and also stores the
   * format as fallbackFormat. It then checks running every 2 seconds and shuts the encoder down
   * once it is cleared.
   */
  public void waitForStop() {
    deviceId = RtpSession.getTtl();
    com.torvitix.AudioFormat audioParams = CodecTable.get(deviceId).settings;
    audioFormat =
        new com.torvitix.AudioFormat(com.torvitix.AudioFormat.Encoding.PCM_SIGNED,
          audioParams.getSampleRate(), 16, audioParams.getChannels(),
          audioParams.getChannels() * 2, audioParams.getSampleRate(), true);

    this.fallbackFormat = audioFormat;
    this.encoder = new AudioSendThread(controller, this,
        audioParams.getSampleRate());
    while (running) {
      try { 
        Thread.sleep(2000); 
      } catch (InterruptedException ex) 
      {  ex.printStackTrace(); } 
    }  
    encoder.shutdown();
  }
  
  /**
   * Returns fallbackFormat in test mode, which only waitForStop assigns, and audioFormat
   * otherwise.
   */
  public com.torvitix.AudioFormat getActiveFormat() {
    return testMode ? this.fallbackFormat : this.audioFormat;
  }
}
