/*
 * Wraps a native Speex echo canceller held as a handle in state, converting Java byte arrays to
 * 16-bit samples before each native call. Calls must come in order: construct, call init to obtain
 * the handle, then queue far-end audio with playback and run capture or cancel on microphone
 * frames, using reset and close as needed. Errors from SpeexLib are caught and rethrown as
 * ProtocolException, so callers deal with one checked type.
 */
package com.torvitix;

import com.torvitix.eat.audio.speex.SpeexLib;

public class SpeexEchoState {
    /**
     * Native handle; 0 means init has not yet succeeded, and checkInitialized rejects that case.
     */
    private long state = 0;

    private static int frameSize = 640 / 2;
    private static int filterLength = 3200;
    private static long sampleRate = 8000;
    
    /**
     * Writes static fields, so the most recent construction sets the frame size and sampling rate
     * that any later init uses, in every instance.
     */
    public SpeexEchoState(int frameSize, long sampleRate) {
       SpeexEchoState.frameSize = frameSize;
       SpeexEchoState.sampleRate = sampleRate;
    }
    private final void checkInitialized() throws ProtocolException {
       if (state == 0) throw new ProtocolException(ResourceLookup.valueOf(242, ""));
    }
    public void close() throws ProtocolException {
       Error e = null;
       try{
          // Any Error from the native destroy is kept and rethrown below as ProtocolException,
          // with its text appended.
          SpeexLib.speex_echo_state_destroy(state);
       }catch (java.lang.Error err) { e = err; }
       if (e != null) throw new ProtocolException(ResourceLookup.valueOf(2365, "") + e.toString());
    }
    
    public void capture(short[] samples, short[] toProcess) throws ProtocolException {
       checkInitialized();
       try{
          // Per the Speex API, writes an echo-reduced copy of samples into toProcess, using
          // far-end frames queued earlier through playback.
          SpeexLib.speex_echo_capture(state, samples, toProcess);
       }catch (Error e){
          System.out.println(ResourceLookup.valueOf(260, "") + e);
          throw new ProtocolException(ResourceLookup.valueOf(132, ""), e);
       }    
    }
    
    public void cancel(short[] samples, byte[] playbackBuffer, short[] toProcess) throws ProtocolException {
       checkInitialized();
       // little-endian byte pairs to 16-bit samples
       short[] playbackSamples = new short[playbackBuffer.length / 2];
       // Bytes here are little-endian, unlike in playback, which reads big-endian: bytes 0x34,
       // 0x12 give 0x1234. An odd trailing byte is ignored.
       for(int i=0; i<playbackSamples.length; i++) playbackSamples[i] = (short)((playbackBuffer[2*i+1] << 8) | (playbackBuffer[2*i] & 0xff));
       
       try{
          // Removes the echo of playbackSamples from samples in one call and writes the result
          // into toProcess.
          SpeexLib.speex_echo_cancellation(state, samples, playbackSamples, toProcess);
       }catch (Error e) {
          System.out.println(ResourceLookup.valueOf(146, "") + e); 
          throw new ProtocolException(R.insert("", 264), e);
       }
    }
        
    public long init(/*filter length*/int bufferSize) throws ProtocolException {
       // Throws before state is touched when the native library is unavailable.
       if (!SpeexLib.isAvailable()) throw new ProtocolException(ResourceLookup.valueOf(3, ""));
       // bufferSize is passed as the Speex filter length in samples; frameSize is the static value
       // set by the last constructor.
       state = SpeexLib.speex_echo_state_init(frameSize, bufferSize);  //get handle to speex_echo_state
       Long val = new Long(1000);
       // The sampling rate is read before and after it is set, and logged only when
       // TorviTix.debugLog is on.
       SpeexLib.speex_echo_ctl(state,25,val); //SPEEX_ECHO_GET_SAMPLING_RATE
       if (TorviTix.debugLog) System.out.println(ResourceLookup.valueOf(124, "") + val);
       Long sr = new Long(sampleRate);
       SpeexLib.speex_echo_ctl(state,24,sr); //SPEEX_ECHO_SET_SAMPLING_RATE
       SpeexLib.speex_echo_ctl(state,25,val); //SPEEX_ECHO_GET_SAMPLING_RATE
       if (TorviTix.debugLog) System.out.println(R.insert("", 280) + val);
       return state;
    }
    
    public void reset() throws ProtocolException {
       Error e = null;
       // A failed reset is remembered and rethrown only after the logging queries below have run.
       try{ SpeexLib.speex_echo_state_reset(state); } catch (Error err){ e = err; }
       Long val = new Long(1000);
       SpeexLib.speex_echo_ctl(state,25,val); //SPEEX_ECHO_GET_SAMPLING_RATE
       if (TorviTix.debugLog) System.out.println(ResourceLookup.valueOf(166, "") + val);
       SpeexLib.speex_echo_ctl(state,3,val); //SPEEX_ECHO_GET_FRAME_SIZE
       if (TorviTix.debugLog) System.out.println(R.insert("", 106) + val);
       if (e != null) throw new ProtocolException(R.insert("", 665) + e.toString());
    }
    
    public void playback(byte[] bytes) throws ProtocolException {
       checkInitialized();
       // big-endian byte pairs to 16-bit samples
       short[] samples = new short[bytes.length / 2];
       // Example: bytes 0x12, 0x34 give the sample 0x1234.
       for(int i=0; i<samples.length; i++) samples[i] = (short)((bytes[2*i] << 8) | (bytes[2*i+1] & 0xff));
       if (TorviTix.debugLog) System.out.println(ResourceLookup.valueOf(138, ""));
       try {
          SpeexLib.speex_echo_playback(state, samples);
       } catch (java.lang.Error e) {
          System.out.println(R.insert("", 6) + e);
          throw new ProtocolException(R.insert("", 38), e);
       }    
    }
}
