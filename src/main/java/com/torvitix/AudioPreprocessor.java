/*
 * Wraps one native Speex preprocessor handle for frames of a fixed length. initialize creates the
 * handle, releasing any earlier one, and applies settings chosen by a transform code. process runs
 * one frame in place, and release destroys the handle. Most other methods pass a numeric request
 * code and a Long to speex_preprocess_ctl and return that Long. Native Errors from init, process
 * and release become ProtocolException. The ctl wrappers do not check the handle first.
 */
package com.torvitix;

import com.torvitix.eat.audio.speex.SpeexLib;

public class AudioPreprocessor
{ 
  /**
   * Zero means no native preprocessor exists; ensureInitialized rejects that state.
   */
  private long handle = 0;
  private int frameSize = 0;
  /**
   * Only a default; the constructor always overwrites it.
   */
  private int sampleRate = 8000;
  private int channels = 1;
  private int maxGainStep = 1;
  private int dereverbStep = 1;
  private int noiseSuppressDb = -20;
  private int vadEnabled = 1;
  private int agcLevel = 30;
  /**
   * Sent with request code 18 by both settings blocks in initialize.
   */
  private int echoSuppressDb = -40;
  private int agcMaxGain = 30;
  private int agcIncrement = 7;
  private int expectedLoss = 0;
  
  private Long trueValue = new Long(1);
  private Long falseValue = new Long(0);
  
  public AudioPreprocessor(int size, int sampleRate)
  { frameSize = size; this.sampleRate = sampleRate; }
  
  /** the packet loss, in percent, that the stream is expected to see */
  public void setExpectedLoss(int percent)
  { expectedLoss = percent; }
  
  private final void ensureInitialized() throws ProtocolException
  { if (handle == 0) throw new ProtocolException(ResourceLookup.valueOf(37, "")); }
  
  /**
   * Throws if nothing was initialized. The handle is zeroed only when destroy succeeds, so after a
   * failed destroy it still holds the old value.
   */
  public void release() throws ProtocolException
  { ensureInitialized();
    Error audioProcException = null;
    try { SpeexLib.speex_preprocessor_destroy(handle); handle = 0; } catch (Error ex)
    { audioProcException = ex; }
    if (audioProcException != null)
    { System.out.println(R.insert("", 50)+audioProcException);
      throw new ProtocolException(ResourceLookup.valueOf(182, "")+audioProcException.toString()); }
  }
  
  public int getNoiseEstimate()
  { Long data = new Long(0L);
    SpeexLib.speex_preprocess_ctl(handle, 35, data);
    return data.intValue();
  }
  
  public Long applyNoiseSuppress(long db)
  { Long dbValue = new Long(db);
    SpeexLib.speex_preprocess_ctl(handle, 20, dbValue);
    return dbValue;
  }
  
  public Long getGainLevel()
  { Long level = new Long(0);
    SpeexLib.speex_preprocess_ctl(handle, 21, level);
    return level;
  }
  
  /** runs the preprocessor on the given audio frame in place */
  public void process(short [] audio) throws ProtocolException
  { ensureInitialized();
    // Frames must have exactly the length given to the constructor; anything else is refused
    // before the native call.
    if (audio.length != frameSize) throw new ProtocolException(ResourceLookup.valueOf(314, ""));
    Error procError = null;
    try { SpeexLib.speex_preprocess_run(handle, audio); }
    catch (Error procExcept) { procError = procExcept; }
    if (procError != null)
    { System.out.println(ResourceLookup.valueOf(14, "")+procError);
      throw new ProtocolException(R.insert("", 3)+procError.toString()); }
    
  }
  
  public Long getAgcLevel()
  { Long level = new Long(0);
    SpeexLib.speex_preprocess_ctl(handle, 29, level);
    return level;
  }
  
  public void setAgcTarget(long target)
  { Long value = new Long(target);
    SpeexLib.speex_preprocess_ctl(handle, 28, value); }
  
  public Long getVadProbability()
  { Long estimate = new Long(0);
    SpeexLib.speex_preprocess_ctl(handle, 25, estimate);
    return estimate;
  }
  
  /**
   * Sends st to the echo ctl with code 24, then sets codes 20 and 22 to -250 each.
   */
  public void enableEchoCancel(long st)
  { if (TorviTix.debugLog) 
      System.out.println(R.insert("", 92));
    SpeexLib.speex_echopreprocess_ctl(handle, 24, st);
    
    Long noise = new Long(-250L);
    SpeexLib.speex_preprocess_ctl(handle, 20, noise);
    Long echo = new Long(-250L);
    SpeexLib.speex_preprocess_ctl(handle, 22, echo);
    
   }
      
  public Long setEchoSuppress(long value)
   { Long dbLevel = new Long(value);
     SpeexLib.speex_preprocess_ctl(handle, 22, dbLevel);
     return dbLevel;
   }
   
  public Long getEchoState()
  { Long stateValue = new Long(0);
    SpeexLib.speex_preprocess_ctl(handle, 23, stateValue);
    return stateValue;
  }
  
  public int getChannels()
  { return channels; }
  
  public int getDereverb()
  { Long level = new Long(0);
    SpeexLib.speex_preprocess_ctl(handle, 7, level);
    return level.intValue();
  }
  
  public void setChannels(int value)
  { channels = value;
    Long channelValue = new Long(value);
    SpeexLib.speex_preprocess_ctl(handle, 2, channelValue);
  }
  
  public void setDereverbLevel(long value)
  { Long data = new Long(value);
    SpeexLib.speex_preprocess_ctl(handle, 30, data); }
  
  public int getAgcState()
  { Long state = new Long(0);
    SpeexLib.speex_preprocess_ctl(handle, 31, state);
    return state.intValue();
  }
  
  /**
   * The primitive value is passed straight to the native call and returned unchanged.
   */
  public Long setEchoDelay(long value)
  { SpeexLib.speex_preprocess_ctl(handle, 24, value);
    return value;
  }
  
  public void setAgcMaxGain(int gain)
  { Long dbLevel = new Long(gain);
    SpeexLib.speex_preprocess_ctl(handle, 6, dbLevel);
  }
  
  public Long getAgcIncrement()
  { Long value = new Long(0);
    SpeexLib.speex_preprocess_ctl(handle, 27, value);
    return value;
  }
  
  /**
   * The transform code picks the settings. At 0 or above, or -1, it sets codes 0 and 18. At 2 or
   * above, or -3, it sets 18, 2, 30, 29 and 27. So 1 applies only the first group, 3 applies both,
   * -3 only the second, and -2 neither.
   */
  public void initialize(int transform) throws ProtocolException
  { if (TorviTix.debugLog) 
      System.out.println(ResourceLookup.valueOf(228, "")+transform);
    // Re-initializing destroys the previous handle first, and a failure there throws before a new
    // one is made.
    if (handle != 0) release();
    handle = SpeexLib.speex_preprocess_init(frameSize, sampleRate);
    // Catches a zero handle from init before any ctl call uses it.
    ensureInitialized();
    Error audioProcException = null;
    try
    { if (transform >= 0 || transform == -1)
      { Long level = new Long(vadEnabled);
        SpeexLib.speex_preprocess_ctl(handle, 0, level);
        if (TorviTix.debugLog) 
          System.out.println(R.insert("", 158)+vadEnabled);
        level = new Long(echoSuppressDb);
        SpeexLib.speex_preprocess_ctl(handle, 18, level);
        if (TorviTix.debugLog)
          System.out.println(ResourceLookup.valueOf(246, "")+echoSuppressDb+R.insert("", 224)); 
      }
      
      if (transform >= 2 || transform == -3)
      { Long dbLevel = new Long(echoSuppressDb);
        SpeexLib.speex_preprocess_ctl(handle, 18, dbLevel);
        dbLevel = new Long(channels);
        SpeexLib.speex_preprocess_ctl(handle, 2, dbLevel);
        if (TorviTix.debugLog)
          System.out.println(R.insert("", 111)+channels);
        dbLevel = new Long(agcLevel);
        SpeexLib.speex_preprocess_ctl(handle, 30, dbLevel);
        if (TorviTix.debugLog)
          System.out.println(ResourceLookup.valueOf(-83, "")+agcLevel+ResourceLookup.valueOf(80, ""));
          
        // The same Long holding 0 is reused for both code 29 and code 27.
        dbLevel = new Long(0);
        SpeexLib.speex_preprocess_ctl(handle, 29, dbLevel);
        if (TorviTix.debugLog)
          System.out.println(R.insert("", 3)+dbLevel.intValue());
        SpeexLib.speex_preprocess_ctl(handle, 27, dbLevel);
        if (TorviTix.debugLog)
          System.out.println(ResourceLookup.valueOf(637, "")+dbLevel.intValue()); }
    }
    catch (Error enhancerException) { audioProcException = enhancerException; }
    if (audioProcException != null)
    { System.out.println(R.insert("", 3)+audioProcException);
      throw new ProtocolException(R.insert("", 833)+audioProcException.toString());
    }
  }
  
  public int getAgcGainDb(long peakLevel)
  { Long dbLevel = new Long(peakLevel);
    SpeexLib.speex_preprocess_ctl(handle, 26, dbLevel);
    return dbLevel.intValue();
  }
}
