/*
 * Runs a high-priority thread that takes captured audio frames from a queue, cleans them with
 * audio preprocessors and an echo canceller, and sends them through the session transport in the
 * codec chosen by SessionSettings.getTtl(). The constructor sizes the frame buffers for that
 * codec, builds the preprocessors and starts the thread itself, so the object is live as soon as
 * it exists. In run, each frame queued with enqueueOutgoing is decoded to samples, passed through
 * the preprocessor picked by usePrimary, written to the capture streamer, encoded and sent with an
 * advancing sampleTime. Far-end audio arrives through enqueueIncoming or readOutput and serves as
 * the echo reference. adjustDelay and adaptBitrate move suppression levels and the session's ready
 * flag from level readings shared with VoiceController and AudioCaptureThread.
 */
package com.torvitix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvitix.eat.audio.speex.SpeexLib;
import com.torvitix.gui.MeetingActivity;

import java.util.Date;

public class AudioSendThread extends Thread {
    /**
     * Penalty ceiling for adaptBitrate; once penalty passes it, session.ready is cleared and
     * transportLoadLimit doubles.
     */
    private static int maxPenalty = 1000;
    /**
     * Static, so shared by every instance: the lossCounter value adaptBitrate must exceed to set
     * session.ready. Each penalty overflow doubles it up to 1200, so 250 becomes 500, then 1000,
     * then 1200.
     */
    private static int transportLoadLimit = 250;
    /**
     * Value pushed to SessionSettings.setMaxSize while run is in fallbackMode; minBandwidth keeps
     * the value to restore afterwards.
     */
    private static int maxBandwidth = 6000;
    /**
     * Read once when the class loads, then refreshed by run just before it switches to
     * maxBandwidth, so leaving fallbackMode puts back the setting that was in place.
     */
    private static int minBandwidth = SessionSettings.getMaxSize2();
    /**
     * Default suppression level held in delayLimit and currentDelay, and the pivot of updateGain's
     * curve.
     */
    private static int baseJitter = 20;
    /**
     * Incoming packets more than this many milliseconds behind lastPacket are dropped in
     * drainJitterBuffer; setLowLatency sets it to 100 in the constructor.
     */
    private int lateWindow = 170;
    private AudioCaptureThread streamer;
    /**
     * Capacity in bytes of inputBuffer; run also compares it with the bytes available to judge how
     * full that buffer is.
     */
    private int bufferSize = 0;
    /**
     * Bytes in one 16-bit frame: 320 by default, 640 or 1280 in the wideband modes. pcmSamples
     * holds half as many shorts.
     */
    private int frameSamples = 0;
    /**
     * run replaces this reference with each dequeued packet's payload and writes the processed
     * samples back into it, so the packet's own array is what gets written and sent.
     */
    private byte[] pcmBytes = null;
    /**
     * Far-end reference frame handed to the echo canceller; drainBuffer also reads into it as
     * scratch, overwriting it.
     */
    private byte[] lastFrame = null;
    private short[] pcmSamples = null;
    /**
     * Frames left before run starts reducing suppression on quiet input; reloaded from
     * getPacketsPerSecond on each loud frame.
     */
    private int holdCounter = 0;
    private boolean running = false;
    /**
     * Set only when every preprocessor and the echo canceller were built without a
     * ProtocolException; all preprocessing is skipped while false.
     */
    public boolean encoderReady = false;
    /**
     * Preprocessor used by deliverPcm; run points it at relayEncoder in fallbackMode and at
     * secondaryEncoder otherwise.
     */
    private AudioPreprocessor currentEncoder;
    /**
     * primaryEncoder and fallbackEncoder work on the outgoing frame in encodeFrame, chosen by
     * usePrimary. secondaryEncoder and relayEncoder process copies in sendSamples and
     * encodeAndWrite, and only relayEncoder is linked to the echo canceller.
     */
    private AudioPreprocessor secondaryEncoder;
    private AudioPreprocessor relayEncoder;
    private AudioPreprocessor primaryEncoder;
    /**
     * Handle returned by echoCanceller.init, -1 until that succeeds; relayEncoder is linked to it.
     */
    public long encoderHandle = -1;
    public SpeexEchoState echoCanceller;
    private int quality = 4;
    private int complexity = 8;
    private VoiceController session;
    public RingBuffer outputBuffer;
    /**
     * Idle sleep in milliseconds between queue polls, about 90 percent of one frame's duration;
     * the constructor derives it from the format.
     */
    private long minFrameTicks;
    private long sleepMillis;
    /**
     * False while primaryEncoder runs at half its noise estimate during quiet input; savedDelay
     * keeps the estimate that was halved.
     */
    private boolean normalMode = true;
    /**
     * Level adaptBitrate picks for non-fallback frames: 0 when lossCounter is above 50, else
     * baseJitter.
     */
    private int delayLimit = baseJitter;
    /**
     * Level given back to primaryEncoder when leaving reduced mode; 0 in fallbackMode, delayLimit
     * otherwise.
     */
    private int currentDelay = baseJitter;
    /**
     * Base of the stepped fallback levels in adjustDelay, which yields -50, -40 and -20.
     */
    private int baseOffset = -50;
    private int savedDelay = 0;
    private GsmEncoder codecPacker;
    private SessionSettings transport;
    /**
     * Timestamp passed with each sendPacket. It starts at transport.startTime and is advanced
     * before every send, so the first packet carries startTime + 160.
     */
    private long sampleTime = 0;
    /**
     * Samples per frame; advances sampleTime in modes 96 and 98 and when quiet frames are skipped.
     */
    private long frameSize = 160;
    private int expectedLoss = 10;
    private int maxDelayMs = 400;
    /**
     * Cached copy of SessionSettings.isVerboseEnabled(); updateVadMode pushes any change to
     * primaryEncoder.
     */
    private boolean vadEnabled = SessionSettings.isVerboseEnabled();
    private SpeexEncoder resampler;
    private AudioFormat format;
    private String platformValue = System.getProperties().getProperty(ResourceLookup.valueOf(88, ""));
    private boolean legacyPlatform = false;
    private AudioPreprocessor fallbackEncoder;
    /**
     * Counters for adaptBitrate; both are clamped at zero after every call.
     */
    private int penalty = 0;
    private RingBuffer inputBuffer;
    private int lossCounter = 0;
    /**
     * Picks primaryEncoder (true) or fallbackEncoder (false) for encodeFrame; adjustDelay and run
     * switch it.
     */
    private boolean usePrimary = true;
    public boolean fallbackMode = false;
    public int minQuality = 4;
    public int sampleBits = 16;
    /**
     * Incoming packets with an offset below this are put back at the head of inQueue in
     * drainJitterBuffer.
     */
    private int earlyWindow = 40;
    private int channelCount = 2;
    /**
     * Whether lastFrame holds a fresh far-end frame; run calls adaptBitrate only while it is true.
     */
    private boolean frameReady = true;
    /**
     * jitterActive and stableCount track a quiet run of adaptBitrate calls: 101 consecutive calls
     * without congestion earn a reward.
     */
    private boolean jitterActive = false;
    private int stableCount = 0;
    private boolean passThrough = false;
    /**
     * inQueue holds far-end packets used as echo reference; outQueue holds captured packets
     * waiting to be sent by run.
     */
    private MessageQueue inQueue = new MessageQueue();
    private MessageQueue outQueue = new MessageQueue();
    /**
     * Packet currently being sent; its timestamp is the reference that drainJitterBuffer measures
     * far-end packets against.
     */
    private AudioPacket lastPacket = null;
    /**
     * resetPending asks adjustDelay to switch to fallbackEncoder; stallCount limits how often
     * drainJitterBuffer raises it, to 120 times between calls to reset.
     */
    private boolean resetPending = false;
    protected int stallCount = 0;

    /**
     * Builds all buffers and preprocessors for the codec mode read from getTtl() and then starts
     * the thread, so every field the loop reads must be set before start is called.
     */
    public AudioSendThread(VoiceController session, AudioCaptureThread streamer, float sampleRate) {
        setName(R.insert("", 1403));
        this.session = session;
        this.streamer = streamer;
        this.passThrough = VoiceController.bypassMode != 0;
        this.codecPacker = new GsmEncoder();
        this.transport = (SessionSettings) this.session.getAudioStream();
        this.sampleTime = this.transport.startTime;
        this.frameSize = 160L;
        this.format = this.streamer.getActiveFormat();
        this.complexity = SessionSettings.getRetryCount();
        this.quality = SessionSettings.getBufferLength();
        // Input capacity covers twice the capture buffer duration, converted to bytes for the
        // active format.
        this.bufferSize = (int) RateMath.bytesPerFrame(2L * AudioCaptureThread.getBufferDuration(), this.format);
        if (this.streamer.getDeviceInfo() != null && this.streamer.getDeviceInfo().contains(R.insert("", 136))) {
            this.bufferSize <<= 1;
        }
        byte mode = SessionSettings.getTtl();
        if (this.passThrough) {
            // Pass-through mode gets five times the buffer, because run then polls at the fixed
            // frame rate without speeding up.
            this.bufferSize *= 5;
        }
        this.inputBuffer = new RingBuffer(this.bufferSize, false, false, null);
        this.frameSamples = 320;
        if (this.platformValue.equalsIgnoreCase(R.insert("", 4))) {
            this.legacyPlatform = true;
        }
        // Runs before outputBuffer is built and before frameSamples can grow, so outputBuffer is
        // sized from 320 and holds 12800 bytes in every mode.
        setLowLatency();
        this.outputBuffer = new RingBuffer(40 * this.frameSamples, false, false, null);
        // The frame grows only when rate and mode both match: 16000 with 96 gives 640 bytes (320
        // samples), 32000 with 98 gives 1280 bytes (640 samples). Mode 97 and any other pairing
        // keep 320 bytes and 160 samples.
        if (mode == 96 || mode == 97 || mode == 98) {
            if (sampleRate == 16000.0F && mode == 96) {
                this.frameSamples = 640;
                this.frameSize = 320L;
            }
            if (sampleRate == 32000.0F && mode == 98) {
                this.frameSamples = 1280;
                this.frameSize = 640L;
            }
            this.resampler = new SpeexEncoder((int) sampleRate, 16, 1, false);
            // narrow-, wide- or ultra-wideband mode by sample rate
            try {
                if (sampleRate == 8000.0F) {
                    this.resampler.initEncoder(0);
                } else if (sampleRate == 16000.0F) {
                    this.resampler.initEncoder(1);
                } else if (sampleRate == 32000.0F) {
                    this.resampler.initEncoder(2);
                }
            } catch (ProtocolException e) {
                System.out.println(ResourceLookup.valueOf(-13, "") + e);
            }
            // The encoder's frame size is given in samples, half the byte count.
            this.resampler.setFrameSize(this.frameSamples / 2);
        }
        // Preprocessing needs the native library and is skipped in pass-through. A failure part
        // way leaves encoderReady false, so none of the preprocessors built so far are used.
        if (!this.passThrough && SpeexLib.isLoaded()) {
            try {
                this.primaryEncoder = new AudioPreprocessor(this.frameSamples / 2, (int) sampleRate);
                if (TorviTix.debugLog) {
                    System.out.println(R.insert("", 44));
                }
                this.primaryEncoder.initialize(2);
                this.primaryEncoder.setExpectedLoss(this.expectedLoss);
                this.primaryEncoder.applyNoiseSuppress((long) this.currentDelay);
                this.secondaryEncoder = new AudioPreprocessor(this.frameSamples / 2, (int) sampleRate);
                if (TorviTix.debugLog) {
                    System.out.println(ResourceLookup.valueOf(100, ""));
                }
                this.secondaryEncoder.initialize(0);
                this.echoCanceller = new SpeexEchoState(this.frameSamples / 2, (long) sampleRate);
                try {
                    // A failed init is only printed; construction continues with the handle still
                    // -1, which relayEncoder is then linked to.
                    this.encoderHandle = this.echoCanceller.init(3200);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
                this.fallbackEncoder = new AudioPreprocessor(this.frameSamples / 2, (int) sampleRate);
                if (TorviTix.debugLog) {
                    System.out.println(ResourceLookup.valueOf(158, ""));
                }
                this.fallbackEncoder.initialize(2);
                this.fallbackEncoder.setExpectedLoss(this.expectedLoss);
                // fallbackEncoder starts at baseOffset, the strongest of the levels adjustDelay
                // uses.
                this.fallbackEncoder.applyNoiseSuppress(-50L);
                this.relayEncoder = new AudioPreprocessor(this.frameSamples / 2, (int) sampleRate);
                if (TorviTix.debugLog) {
                    System.out.println(ResourceLookup.valueOf(322, ""));
                }
                this.relayEncoder.initialize(0);
                this.relayEncoder.enableEchoCancel(this.encoderHandle);
                this.encoderReady = true;
            } catch (ProtocolException e) {
                System.out.println(ResourceLookup.valueOf(2703, "") + e);
            }
        }
        if (mode == 96 || mode == 97 || mode == 98) {
            // Mode 98 overrides the settings-derived values with complexity 10 and quality 4.
            if (mode == 98) {
                this.complexity = 10;
                this.quality = 4;
            }
            this.resampler.setComplexity(this.complexity);
            this.resampler.setQuality(this.quality);
        }
        this.pcmBytes = new byte[this.frameSamples];
        this.lastFrame = new byte[this.frameSamples];
        this.pcmSamples = new short[this.frameSamples / 2];
        // Example: 320 bytes at 2-byte frames and 8000 frames per second gives 320*900/(2*8000) =
        // 18 ms, 90 percent of the 20 ms frame. The divisor is a float, so the quotient is
        // truncated by the cast and then clamped to at least 1.
        this.minFrameTicks = (long) (this.frameSamples * 900 / (this.format.getFrameSize() * this.format.getFrameRate()));
        if (this.minFrameTicks < 1L) {
            this.minFrameTicks = 1L;
        }
        // Pass-through with mode 0 polls every millisecond.
        if (this.passThrough && mode == 0) {
            this.minFrameTicks = 1L;
        }
        if (TorviTix.debugLog) {
            System.out.println(this.minFrameTicks + ResourceLookup.valueOf(298, "") + this.session.ready + "" + SessionSettings.isDebugEnabled()
                    + "" + this.passThrough);
        }
        // running must be true before start, or run would return at once; the priority set after
        // start is also set by run itself.
        this.running = true;
        start();
        setPriority(MAX_PRIORITY);
    }

    /**
     * Maps primaryEncoder's noise estimate to a fade gain between 0 and 4. The estimate is shifted
     * up by baseJitter and floored at 0; up to 20 it scales linearly to 0..1, above that it rises
     * by 3 for every 20. Examples: estimate -10 gives 10 and gain 0.5; estimate 10 gives 30 and
     * gain 2.5; estimate 20 or more reaches the cap of 4.
     */
    private final void updateGain() {
        double dB = this.primaryEncoder.getNoiseEstimate() + baseJitter;
        if (dB < 0.0d) {
            dB = 0.0d;
        }
        double gain = dB <= ((double) baseJitter) ? Math.min(4.0d, (dB * 2.0d) / (baseJitter << 1)) : Math.min(4.0d, 1.0d + (((dB - baseJitter) * 3.0d) / baseJitter));
        this.session.setFade(gain);
    }

    /**
     * Feeds the given number of all-zero frames through fallbackEncoder to settle its state;
     * returns at once if it was never built. An exception on one frame is printed and the
     * remaining frames still run; zero or negative counts do nothing.
     */
    private final void flushSilence(int frames) {
        if (this.fallbackEncoder == null) {
            return;
        }
        byte[] silence = new byte[this.frameSamples];
        short[] silenceSamples = new short[this.frameSamples / 2];
        for (int i = 0; i < silence.length; i++) {
            silence[i] = 0;
        }
        // big-endian bytes to samples
        for (int j = 0; j < silenceSamples.length; j++) {
            silenceSamples[j] = (short) ((silence[j * 2] << 8) | (silence[(j * 2) + 1] & 255));
        }
        for (int i = 0; i < frames; i++) {
            try {
                this.fallbackEncoder.process(silenceSamples);
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the VAD setting, then runs pcmSamples through primaryEncoder or fallbackEncoder
     * according to usePrimary. Returns false after printing a ProtocolException, true otherwise;
     * both preprocessors must exist, so run calls it only when encoderReady.
     */
    private final boolean encodeFrame(boolean useHighQuality) {
        boolean success;
        AudioPreprocessor encoder;
        updateVadMode();
        try {
            if (this.usePrimary) {
                encoder = this.primaryEncoder;
            } else {
                encoder = this.fallbackEncoder;
            }
            encoder.process(this.pcmSamples);
            success = true;
        } catch (ProtocolException e) {
            System.out.println(R.insert("", 62) + e);
            return false;
        }
        return success;
    }

    /**
     * The result always equals the current vadEnabled value.
     */
    private final boolean updateVadMode() {
        boolean active = false;
        if (SessionSettings.isVerboseEnabled() != this.vadEnabled) {
            this.vadEnabled = SessionSettings.isVerboseEnabled();
            this.primaryEncoder.setChannels(this.vadEnabled ? 1 : 0);
            if (TorviTix.debugLog) {
                System.out.println(this.vadEnabled + "" + this.primaryEncoder.getChannels() + ResourceLookup.valueOf(-41, "") + this.primaryEncoder.getNoiseEstimate());
            }
        }
        if (this.vadEnabled) {
            return true;
        }
        return active;
    }

    /**
     * interrupt wakes the thread from its sleep so it sees running cleared; join then waits for
     * run to return. Must be called from another thread, since a thread joining itself waits
     * forever. If the caller is interrupted while joining, it returns without waiting further and
     * the interrupt is swallowed.
     */
    public void shutdown() {
        this.running = false;
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs samples through currentEncoder when encoderReady, then writes them as big-endian bytes
     * to the streamer when a recorder exists. Returns false only when preprocessing throws, in
     * which case nothing is written; a missing recorder still yields true.
     */
    final boolean deliverPcm(short[] samples) {
        boolean delivered = false;
        byte[] encodedScratch = new byte[samples.length << 1];
        if (this.encoderReady) {
            try {
                this.currentEncoder.process(samples);
            } catch (ProtocolException e) {
                System.out.println(ResourceLookup.valueOf(70, "") + e);
                return delivered;
            }
        }
        for (int i = 0; i < samples.length; i++) {
            // High byte first: sample 0x1234 becomes bytes 0x12, 0x34.
            encodedScratch[(i * 2) + 1] = (byte) samples[i];
            encodedScratch[i * 2] = (byte) (samples[i] >> 8);
        }
        if (this.streamer.recorder != null) {
            this.streamer.write(this.streamer.getActiveFormat(), encodedScratch, 0, encodedScratch.length);
        }
        delivered = true;
        return delivered;
    }

    /** After a stream error, the next delay check falls back to the second preprocessor. */
    public void reset() {
        this.resetPending = true;
        // Zeroing the count re-arms the 120 stalls drainJitterBuffer may report before it stops
        // setting resetPending.
        this.stallCount = 0;
    }

    /**
     * With windows 0 and 100, drainJitterBuffer puts back packets whose offset is negative and
     * drops those more than 100 ms behind.
     */
    public void setLowLatency() {
        this.earlyWindow = 0;
        this.lateWindow = 100;
    }

    /**
     * Echo-cancels pcmSamples against the next far-end frame in outputBuffer, delivers the result,
     * updates lastSeq and lets adjustDelay react. It does nothing with echo unless an echo
     * canceller and a protocol session both exist.
     */
    public void processCapture() {
        if (this.echoCanceller != null && this.session.protocolSession != null) {
            // A new frame needs at least frameSamples times the channel count in bytes; otherwise
            // the old lastFrame is kept and frameReady is cleared.
            if (this.outputBuffer.available() >= this.frameSamples * VoiceController.channels) {
                synchronized (this.outputBuffer) {
                    this.outputBuffer.read(this.lastFrame);
                }
                this.frameReady = true;
            } else {
                if (TorviTix.debugLog) {
                    System.out.println(ResourceLookup.valueOf(57, "") + this.outputBuffer.available());
                }
                this.frameReady = false;
            }
            try {
                // Cancellation runs whether or not a fresh frame arrived, so a short buffer makes
                // it reuse the previous reference.
                this.echoCanceller.cancel(this.pcmSamples, this.lastFrame, this.pcmSamples);
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
        }
        deliverPcm(this.pcmSamples);
        if (this.streamer.getSmoothedLevel() < this.streamer.getMidLevel()) {
            this.streamer.setSmoothedLevel(this.streamer.getSmoothedLevel());
        }
        // lastSeq is capped at the mid level or moved halfway toward it: lastSeq 30 with mid 20
        // gives 20; lastSeq 11 with mid 20 gives 31/2 = 15, as the integer division happens before
        // rounding.
        if (this.session.lastSeq > this.streamer.getMidLevel()) {
            this.session.lastSeq = this.streamer.getMidLevel();
        } else {
            this.session.lastSeq = Math.round((this.streamer.getMidLevel() + this.session.lastSeq) / 2);
        }
        adjustDelay();
    }

    /**
     * Once more than 100 entries are waiting, the whole queue is cleared, not just the oldest, so
     * the backlog restarts empty.
     */
    public void enqueueIncoming(AudioPacket p) {
        if (this.inQueue != null) {
            this.inQueue.put(p);
        }
        int qSize = this.inQueue.size();
        if (qSize > 100) {
            Date d = new Date();
            if (TorviTix.debugLog) {
                System.out.println(d + R.insert("", 71) + qSize + R.insert("", 4));
            }
            this.inQueue.clear();
        }
    }

    /**
     * Chooses the preprocessor and suppression levels from the shared level readings. A pending
     * reset takes priority; otherwise a settled state returns to primaryEncoder at level 0 and an
     * unsettled one moves to fallbackEncoder at a stepped level.
     */
    public boolean adjustDelay() {
        boolean changed = false;
        boolean adjusted = true;
        Date d = new Date();
        // A pending reset with fewer than 120 stalls switches to fallbackEncoder at -40, primes it
        // with five silent frames and returns true.
        if (this.stallCount < 120 && this.resetPending) {
            if (TorviTix.debugLog) {
                System.out.println(this.fallbackEncoder.getAgcState() + R.insert("", 168) + this.stallCount);
            }
            this.usePrimary = false;
            this.resetPending = false;
            this.fallbackEncoder.applyNoiseSuppress((long) (this.baseOffset + 10));
            flushSilence(5);
        } else {
            // Settled means lastSeq above 20 and the smoothed level within 5 of the mid level;
            // both preprocessors go to 0.
            if (this.session.lastSeq > 20 && Math.abs(this.streamer.getSmoothedLevel() - this.streamer.getMidLevel()) < 5) {
                this.primaryEncoder.applyNoiseSuppress(0L);
                this.fallbackEncoder.applyNoiseSuppress(0L);
                if (!this.usePrimary) {
                    this.usePrimary = true;
                }
                this.usePrimary = true;
            }
            // Example: currentLevel 50, lastSeq 7, level gap 8 fails the first tier (lastSeq not
            // below 5) and matches the second, so fallbackEncoder is set to -40 and the method
            // returns true.
            if (this.session.currentLevel > 20 && this.session.lastSeq < 20 && Math.abs(this.streamer.getSmoothedLevel() - this.streamer.getMidLevel()) > 5) {
                if (this.usePrimary) {
                    this.usePrimary = false;
                }
                this.usePrimary = false;
                boolean handled = false;
                if (this.session.currentLevel > 20 && this.session.lastSeq < 5) {
                    this.fallbackEncoder.applyNoiseSuppress((long) this.baseOffset);
                    changed = true;
                    handled = true;
                }
                if (!handled && this.session.currentLevel > 20 && this.session.lastSeq < 10) {
                    this.fallbackEncoder.applyNoiseSuppress((long) (this.baseOffset + 10));
                    changed = true;
                    handled = true;
                }
                if (!handled && this.session.currentLevel > 40 && this.session.lastSeq < 20) {
                    this.fallbackEncoder.applyNoiseSuppress((long) (this.baseOffset + 30));
                    changed = true;
                    handled = true;
                }
                if (!handled && this.session.currentLevel > 60 && this.session.lastSeq < 20) {
                    this.fallbackEncoder.applyNoiseSuppress((long) (this.baseOffset + 40));
                    return adjusted;
                }
            }
            // Outside the reset path the result reports whether a tier changed a level.
            adjusted = changed;
        }
        return adjusted;
    }

    /**
     * Returns null when the queue is empty or missing instead of waiting.
     */
    public AudioPacket pollIncoming() {
        AudioPacket out = null;
        if (this.inQueue != null && this.inQueue.size() != 0) {
            try {
                out = (AudioPacket) this.inQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * Discards whole frames until fewer than frameSamples bytes remain: 1000 bytes with 320-byte
     * frames takes three reads and leaves 40. Holding the buffer's lock keeps writers out
     * meanwhile.
     */
    public void drainBuffer(RingBuffer buffer) {
        synchronized (buffer) {
            while (buffer.available() >= this.frameSamples) {
                buffer.read(this.lastFrame);
            }
        }
    }

    public int getFrameSize() {
        return this.frameSamples;
    }

    /**
     * Stores the caller's bytes into inputBuffer under its lock and returns the count write
     * reports as accepted.
     */
    public int readInput(byte[] data, int offset, int length) {
        int bytesRead;
        synchronized (this.inputBuffer) {
            bytesRead = this.inputBuffer.write(data, offset, length);
        }
        return bytesRead;
    }

    /**
     * Works on a copy, so the caller's array is untouched; relayEncoder serves the high-quality
     * path and secondaryEncoder the other. A preprocessing failure is printed and the unprocessed
     * copy is still written. Returns the streamer's writeCount result, or 0 without a streamer or
     * recorder.
     */
    public int sendSamples(short[] samples, boolean useHighQuality) {
        int total = 0;
        short[] processedPcm = new short[samples.length];
        byte[] encodedScratch = new byte[samples.length << 1];
        for (int i = 0; i < samples.length; i++) {
            processedPcm[i] = samples[i];
        }
        if (this.encoderReady) {
            try {
                if (useHighQuality) {
                    this.relayEncoder.process(processedPcm);
                } else {
                    this.secondaryEncoder.process(processedPcm);
                }
            } catch (ProtocolException e) {
                System.out.println(ResourceLookup.valueOf(341, "") + e);
            }
        }
        for (int i = 0; i < processedPcm.length; i++) {
            encodedScratch[(i * 2) + 1] = (byte) processedPcm[i];
            encodedScratch[i * 2] = (byte) (processedPcm[i] >> 8);
        }
        if (this.streamer != null && this.streamer.recorder != null) {
            total = this.streamer.writeCount(this.streamer.getActiveFormat(), encodedScratch, 0, encodedScratch.length);
        }
        return total;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // Stale bytes in both buffers are discarded and fallbackEncoder gets 100 silent frames
        // before the first packet is handled.
        drainBuffer(this.inputBuffer);
        drainBuffer(this.outputBuffer);
        flushSilence(100);
        int silenceCount = 0;
        while (true) {
            // The loop ends only after shutdown clears running.
            if (this.running) {
                // poll faster while the input buffer is close to full
                if (!this.passThrough) {
                    if (VoiceController.propertyMatchesFirst) {
                        // Example with bufferSize 6400 and 320-byte frames: more than 2560 bytes
                        // waiting cuts an 18 ms sleep to 6 ms.
                        if (this.inputBuffer.available() > this.bufferSize - (this.frameSamples * 12)) {
                            this.sleepMillis = Math.round(this.minFrameTicks / 3L);
                        } else if (this.inputBuffer.available() > this.bufferSize - (this.frameSamples * 10)) {
                            this.sleepMillis = Math.round(this.minFrameTicks / 2L);
                        } else {
                            this.sleepMillis = this.minFrameTicks;
                        }
                    } else if (this.inputBuffer.available() > this.bufferSize - (this.frameSamples * 5)) {
                        this.sleepMillis = Math.round(this.minFrameTicks / 2L);
                    } else if (this.inputBuffer.available() > this.bufferSize - (this.frameSamples * 7)) {
                        this.sleepMillis = Math.round(this.minFrameTicks - 3L);
                    } else {
                        this.sleepMillis = this.minFrameTicks;
                    }
                } else {
                    this.sleepMillis = this.minFrameTicks;
                }
                if (this.outQueue.size() > 0) {
                    try {
                        this.lastPacket = (AudioPacket) this.outQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.pcmBytes = this.lastPacket.payload;
                    // fallbackMode needs a ready session, debug enabled and no pass-through; in
                    // every other case primaryEncoder is forced back on.
                    if (!this.session.ready || !SessionSettings.isDebugEnabled() || this.passThrough) {
                        this.usePrimary = true;
                        this.fallbackMode = false;
                    } else {
                        this.fallbackMode = true;
                    }
                    if (this.fallbackMode) {
                        this.currentEncoder = this.relayEncoder;
                    } else {
                        this.currentEncoder = this.secondaryEncoder;
                    }
                    // Sample count of the frame, half its byte count.
                    int half = this.frameSamples / 2;
                    if (this.encoderReady && this.normalMode && SessionSettings.isVerboseEnabled()) {
                        updateGain();
                    }
                    double msgGain = SessionSettings.getScaleFactor();
                    byte mode = SessionSettings.getTtl();
                    CodecProfile conf = CodecTable.get(mode);
                    int i = 0;
                    // little-endian bytes to samples, scaled unless the preprocessor handles gain
                    while (i < half) {
                        // Low byte first: bytes 0x34, 0x12 become sample 0x1234.
                        this.pcmSamples[i] = (short) ((this.pcmBytes[(i * 2) + 1] << 8) | (this.pcmBytes[i * 2] & 255));
                        // Manual scaling applies whenever verbose mode is off or the preprocessors
                        // are missing, that is unless both verbose and encoderReady hold.
                        if (!SessionSettings.isVerboseEnabled() || (SessionSettings.isVerboseEnabled() && !this.encoderReady)) {
                            short[] sArr = this.pcmSamples;
                            sArr[i] = (short) (sArr[i] * msgGain);
                        }
                        i++;
                    }
                    if (!this.passThrough) {
                        // The count sendSamples wrote becomes the streamer's record delay.
                        this.streamer.setRecordDelay(sendSamples(this.pcmSamples, false));
                        this.session.lastSeq = Math.round((this.streamer.getSmoothedLevel() + this.session.lastSeq) / 2);
                        // adaptBitrate is fed lastSeq while the session is ready and errorCode
                        // while it is not.
                        if (SessionSettings.isDebugEnabled() && this.frameReady) {
                            if (this.session.ready) {
                                adaptBitrate(this.session.lastSeq);
                            } else {
                                adaptBitrate(this.session.errorCode);
                            }
                        }
                        // fallbackMode drops the target level to 0, raises the transport size to
                        // maxBandwidth and takes the echo reference from inQueue.
                        if (this.fallbackMode) {
                            this.currentDelay = 0;
                            if (SessionSettings.getMaxSize2() != maxBandwidth) {
                                minBandwidth = SessionSettings.getMaxSize2();
                                SessionSettings.setMaxSize(maxBandwidth);
                            }
                            drainJitterBuffer();
                        } else {
                            // Normal mode uses the adaptBitrate level and restores the saved
                            // transport size.
                            this.currentDelay = this.delayLimit;
                            if (SessionSettings.getMaxSize2() != minBandwidth) {
                                SessionSettings.setMaxSize(minBandwidth);
                            }
                            encodeAndWrite(this.pcmSamples, false);
                            // Takes one far-end frame into lastFrame when a full frame is waiting.
                            if (this.outputBuffer.available() >= this.frameSamples) {
                                synchronized (this.outputBuffer) {
                                    this.outputBuffer.read(this.lastFrame);
                                }
                            }
                            this.frameReady = true;
                            if (this.streamer.getSmoothedLevel() < this.streamer.getMidLevel()) {
                                this.streamer.setSmoothedLevel(this.streamer.getSmoothedLevel());
                            }
                            if (this.session.lastSeq > this.streamer.getMidLevel()) {
                                this.session.lastSeq = this.streamer.getMidLevel();
                            } else {
                                this.session.lastSeq = Math.round((this.streamer.getMidLevel() + this.session.lastSeq) / 2);
                            }
                        }
                    }
                    // Three paths: the flag off always processes the frame; with it on, a mid
                    // level below getTimeoutMs()/15 is treated as quiet, and anything louder as
                    // speech.
                    if (!SessionSettings.isFeatureFlag()) {
                        if (this.encoderReady) {
                            encodeFrame(this.fallbackMode);
                        }
                        if (this.encoderReady && !this.normalMode) {
                            this.primaryEncoder.applyNoiseSuppress((long) this.currentDelay);
                            this.normalMode = true;
                        }
                        // Written back high byte first, so pcmBytes leaves in the opposite byte
                        // order from how it was read.
                        for (int s = 0; s < half; s++) {
                            this.pcmBytes[(s * 2) + 1] = (byte) this.pcmSamples[s];
                            this.pcmBytes[s * 2] = (byte) (this.pcmSamples[s] >> 8);
                        }
                    } else if (this.streamer.getMidLevel() < Math.round(SessionSettings.getTimeoutMs() / 15)) {
                        this.holdCounter--;
                        if (this.holdCounter < 0) {
                            // Each pass here after the hangover runs out advances sampleTime by
                            // frameSize, whether or not the frame is then dropped.
                            this.sampleTime += this.frameSize;
                            // With no preprocessors, or already in reduced mode, the quiet frame
                            // is not sent: the frame count is reported as 0 and the loop moves on.
                            if (!this.encoderReady || !this.normalMode) {
                                // drop this frame
                                try {
                                    this.session.setFrameCountValue(0);
                                    this.session.errorCode = Math.round((this.streamer.getMidLevel() + this.session.errorCode) / 2);
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                }
                                continue;
                            }
                            // The first quiet frame after the hangover halves primaryEncoder's
                            // level and enters reduced mode.
                            this.savedDelay = this.primaryEncoder.getNoiseEstimate();
                            this.primaryEncoder.applyNoiseSuppress((long) (this.savedDelay / 2));
                            this.normalMode = false;
                        }
                        // More than ten consecutive frames with mid level at most 10 also enter
                        // reduced mode.
                        if (this.streamer.getMidLevel() <= 10) {
                            silenceCount++;
                            if (silenceCount > 10 && this.normalMode) {
                                this.savedDelay = this.primaryEncoder.getNoiseEstimate();
                                this.primaryEncoder.applyNoiseSuppress((long) (this.savedDelay / 2));
                                this.normalMode = false;
                            }
                            // Wrapping to 20 rather than 0 keeps the count above the trigger of 10
                            // without letting the int overflow.
                            if (silenceCount > 100000) {
                                silenceCount = 20;
                            }
                        } else {
                            silenceCount = 0;
                        }
                        if (this.encoderReady) {
                            encodeFrame(this.fallbackMode);
                        }
                        for (int s = 0; s < half; s++) {
                            this.pcmBytes[(s * 2) + 1] = (byte) this.pcmSamples[s];
                            this.pcmBytes[s * 2] = (byte) (this.pcmSamples[s] >> 8);
                        }
                    } else {
                        if (this.encoderReady) {
                            encodeFrame(this.fallbackMode);
                        }
                        if (this.encoderReady && !this.normalMode) {
                            this.primaryEncoder.applyNoiseSuppress((long) this.currentDelay);
                            this.normalMode = true;
                        }
                        // Loud frames reset the hangover so quiet handling waits that many frames.
                        this.holdCounter = SessionSettings.getPacketsPerSecond();
                        for (int s = 0; s < half; s++) {
                            this.pcmBytes[(s * 2) + 1] = (byte) this.pcmSamples[s];
                            this.pcmBytes[s * 2] = (byte) (this.pcmSamples[s] >> 8);
                        }
                    }
                    if (!this.passThrough) {
                        if (this.streamer.recorder != null) {
                            this.streamer.write(this.streamer.getActiveFormat(), this.pcmBytes, 0, this.pcmBytes.length);
                        }
                        // errorCode moves halfway toward the smoothed level, truncated by integer
                        // division.
                        this.session.errorCode = Math.round((this.streamer.getSmoothedLevel() + this.session.errorCode) / 2);
                        this.session.setFrameCountValue(this.streamer.getSmoothedLevel());
                    }
                    switch (mode) {
                        // Modes 0 and 84 convert the first 160 samples to μ-law; 8 and 91 use
                        // A-law.
                        case 0:
                            SampleWriter.writeMuLaw(this.pcmBytes, 0, 160, true);
                            this.sampleTime += 160;
                            this.transport.sendPacket(this.pcmBytes, conf.channel, mode, this.sampleTime);
                            break;
                        case 3:
                            // Mode 3 packs pcmSamples into a 33-byte frame with the GSM encoder.
                            byte[] encoded = new byte[33];
                            this.codecPacker.encode(this.pcmSamples, encoded);
                            this.sampleTime += 160;
                            this.transport.sendPacket(encoded, conf.channel, mode, this.sampleTime);
                            break;
                        case 8:
                            SampleWriter.writeALaw(this.pcmBytes, 0, 160, true);
                            this.sampleTime += 160;
                            this.transport.sendPacket(this.pcmBytes, conf.channel, mode, this.sampleTime);
                            break;
                        // These modes send the big-endian PCM bytes unchanged.
                        case 10:
                        case 11:
                        case 111:
                        case 112:
                        case 113:
                        case 114:
                        case 115:
                        case 116:
                        case 117:
                        case 122:
                            this.sampleTime += 160;
                            this.transport.sendPacket(this.pcmBytes, conf.channel, mode, this.sampleTime);
                            break;
                        case 84:
                            SampleWriter.writeMuLaw(this.pcmBytes, 0, 160, true);
                            this.sampleTime += 160;
                            this.transport.sendPacket(this.pcmBytes, conf.channel, mode, this.sampleTime);
                            break;
                        case 91:
                            SampleWriter.writeALaw(this.pcmBytes, 0, 160, true);
                            this.sampleTime += 160;
                            this.transport.sendPacket(this.pcmBytes, conf.channel, mode, this.sampleTime);
                            break;
                        // The Speex modes send the length writeFrame returned in place of the
                        // channel; a failed encode sends length 0. Only 96 and 98 advance by
                        // frameSize, 97 always by 160.
                        case 97:
                            byte[] encoded2 = new byte[100];
                            int len = 0;
                            try {
                                this.resampler.encodeSamples(this.pcmSamples);
                                len = this.resampler.writeFrame(encoded2);
                            } catch (ProtocolException e) {
                                System.out.println(R.insert("", 138) + e);
                            }
                            this.sampleTime += 160;
                            this.transport.sendPacket(encoded2, len, mode, this.sampleTime);
                            break;
                        case 96:
                            int len2 = 0;
                            byte[] encoded3 = new byte[100];
                            try {
                                this.resampler.encodeSamples(this.pcmSamples);
                                len2 = this.resampler.writeFrame(encoded3);
                            } catch (ProtocolException e) {
                                System.out.println(R.insert("", -53) + e);
                            }
                            this.sampleTime += this.frameSize;
                            this.transport.sendPacket(encoded3, len2, mode, this.sampleTime);
                            break;
                        case 98:
                            int len3 = 0;
                            byte[] encoded4 = new byte[100];
                            try {
                                this.resampler.encodeSamples(this.pcmSamples);
                                len3 = this.resampler.writeFrame(encoded4);
                            } catch (ProtocolException e) {
                                System.out.println(ResourceLookup.valueOf(4, "") + e);
                            }
                            this.sampleTime += this.frameSize;
                            this.transport.sendPacket(encoded4, len3, mode, this.sampleTime);
                            break;
                        // Unknown modes are logged and nothing is sent, leaving sampleTime
                        // unchanged.
                        default:
                            System.out.println(R.insert("", 16));
                            break;
                    }
                    try {
                        // A 1 ms pause after each sent frame before polling again.
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    }
                } else {
                    try {
                        // No queued frame: wait the adaptive interval.
                        Thread.sleep(this.sleepMillis);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Picks the far-end packet whose timestamp best fits the frame being sent, uses it to
     * echo-cancel pcmSamples, then delivers the frame and lets adjustDelay react. Timestamps are
     * milliseconds, as they are compared with Date().getTime().
     */
    public void drainJitterBuffer() {
        if (this.echoCanceller != null && this.session.protocolSession != null) {
            if (this.inQueue.size() != 0) {
                AudioPacket packet = null;
                boolean searching = true;
                while (searching && this.inQueue.size() != 0) {
                    // While the session level is above 2, every dequeued packet counts as a stall
                    // and requests a reset, up to 120 times between calls to reset.
                    if (this.stallCount < 120 && this.session.currentLevel > 2) {
                        this.resetPending = true;
                        this.stallCount++;
                    }
                    try {
                        packet = (AudioPacket) this.inQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    long age = new Date().getTime() - packet.timestamp;
                    // distance between the captured frame and the played reference frame
                    long offset = this.lastPacket.timestamp - packet.timestamp;
                    // With windows 0 and 100: offsets 0 to 39 raise the skew, above 60 lower it.
                    // Example: lastPacket at 1000 and a packet at 850 gives 150, lowering skew and
                    // dropping it; a packet at 950 gives 50, leaving skew alone and becoming the
                    // reference.
                    if (offset >= 0L && offset < this.earlyWindow + 40) {
                        this.streamer.setSkew(this.streamer.getSkew() + 1);
                    }
                    if (offset > this.lateWindow - 40) {
                        this.streamer.setSkew(this.streamer.getSkew() - 1);
                    }
                    if (offset < this.earlyWindow) {
                        if (TorviTix.debugLog) {
                            System.out.println(ResourceLookup.valueOf(242, "") + this.outQueue.size() + "" + this.inQueue.size()
                                    + ResourceLookup.valueOf(97, "") + offset);
                        }
                        // A packet ahead of lastPacket goes back to the head of the queue and is
                        // also used now, so it is seen again on the next call.
                        this.inQueue.putFirst(packet);
                    }
                    if (offset > this.lateWindow) {
                        if (TorviTix.debugLog) {
                            System.out.println(this.inQueue.size() + ResourceLookup.valueOf(275, "") + offset);
                        }
                        // Too-late packets are dropped and the search goes on; if all are dropped,
                        // the old lastFrame stays and frameReady is still set.
                        continue;
                    }
                    this.lastFrame = packet.payload;
                    searching = false;
                }
                this.frameReady = true;
            } else {
                this.frameReady = false;
            }
            if (this.frameReady) {
                try {
                    this.echoCanceller.cancel(this.pcmSamples, this.lastFrame, this.pcmSamples);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
            }
        }
        deliverPcm(this.pcmSamples);
        if (this.streamer.getSmoothedLevel() < this.streamer.getMidLevel()) {
            this.streamer.setSmoothedLevel(this.streamer.getSmoothedLevel());
        }
        if (this.session.lastSeq > this.streamer.getMidLevel()) {
            this.session.lastSeq = this.streamer.getMidLevel();
        } else {
            this.session.lastSeq = Math.round((this.streamer.getMidLevel() + this.session.lastSeq) / 2);
        }
        adjustDelay();
    }

    /**
     * Tracks congestion and quiet stretches to decide session.ready, which it returns. Each
     * congested call (score 3 or more) adds one to lossCounter and takes one from penalty; 101
     * quiet calls in a row move 20 the other way. Example: 51 quiet stretches without loss push
     * penalty to 1020, past maxPenalty, clearing ready; lossCounter passing 250 sets it again.
     */
    public boolean adaptBitrate(int congestionScore) {
        if (VoiceController.propertyMatchesSecond) {
        }
        // A current level above 10 re-arms tracking after each reset of the stretch.
        if (this.session.currentLevel > 10) {
            this.jitterActive = true;
        }
        if (this.jitterActive && congestionScore >= 3) {
            this.stableCount = 0;
            this.jitterActive = false;
            this.lossCounter++;
            this.penalty--;
        }
        if (this.jitterActive && this.stableCount <= 100) {
            this.stableCount++;
        }
        if (this.jitterActive && this.stableCount > 100) {
            this.stableCount = 0;
            this.jitterActive = false;
            this.lossCounter -= 20;
            this.penalty += 20;
        }
        if (this.lossCounter < 0) {
            this.lossCounter = 0;
        }
        if (this.penalty < 0) {
            this.penalty = 0;
        }
        // Many losses drop the non-fallback suppression level to 0.
        if (this.lossCounter > 50) {
            this.delayLimit = 0;
        } else {
            this.delayLimit = baseJitter;
        }
        if (this.penalty > maxPenalty) {
            this.penalty = 0;
            this.lossCounter = 0;
            if (this.session.ready) {
                this.session.ready = false;
                // The UI is told of the change through MeetingActivity's handler only when an
                // instance and handler exist.
                Log.e(R.insert("", 16), new Date() + R.insert("", -10));
                if (MeetingActivity.getInstance() != null) {
                    Handler h = MeetingActivity.getInstance().getHandler();
                    if (h != null) {
                        Message message = h.obtainMessage();
                        Bundle b = new Bundle();
                        b.clear();
                        b.putString(ResourceLookup.valueOf(42, ""), R.insert("", 316));
                        message.setData(b);
                        h.sendMessage(message);
                    }
                }
            }
            // Each overflow makes the next return to ready harder, up to 1200.
            transportLoadLimit <<= 1;
            if (transportLoadLimit >= 1200) {
                transportLoadLimit = 1200;
            }
        }
        if (this.lossCounter > transportLoadLimit) {
            this.penalty = 0;
            this.lossCounter = 0;
            if (!this.session.ready) {
                this.session.ready = true;
                Log.e(ResourceLookup.valueOf(1281, ""), new Date() + ResourceLookup.valueOf(4, ""));
                if (MeetingActivity.getInstance() != null) {
                    Handler h = MeetingActivity.getInstance().getHandler();
                    if (h != null) {
                        Message message = h.obtainMessage();
                        Bundle b = new Bundle();
                        b.clear();
                        b.putString(ResourceLookup.valueOf(138, ""), R.insert("", 6));
                        message.setData(b);
                        h.sendMessage(message);
                    }
                }
            }
        }
        return this.session.ready;
    }

    /**
     * Same 100-entry cap as enqueueIncoming; run is the consumer of this queue.
     */
    public void enqueueOutgoing(AudioPacket p) {
        if (this.outQueue != null) {
            this.outQueue.put(p);
        }
        int qSize = this.outQueue.size();
        if (qSize > 100) {
            Date d = new Date();
            if (TorviTix.debugLog) {
                System.out.println(d + ResourceLookup.valueOf(232, "") + qSize + R.insert("", 134));
            }
            this.outQueue.clear();
        }
    }

    /**
     * Same steps as sendSamples, but written with write and no count returned.
     */
    public void encodeAndWrite(short[] samples, boolean useHighQuality) {
        short[] processedPcm = new short[samples.length];
        byte[] encodedScratch = new byte[samples.length << 1];
        for (int i = 0; i < samples.length; i++) {
            processedPcm[i] = samples[i];
        }
        if (this.encoderReady) {
            try {
                if (useHighQuality) {
                    this.relayEncoder.process(processedPcm);
                } else {
                    this.secondaryEncoder.process(processedPcm);
                }
            } catch (ProtocolException e) {
                System.out.println(ResourceLookup.valueOf(260, "") + e);
            }
        }
        for (int i = 0; i < processedPcm.length; i++) {
            encodedScratch[(i * 2) + 1] = (byte) processedPcm[i];
            encodedScratch[i * 2] = (byte) (processedPcm[i] >> 8);
        }
        if (this.streamer.recorder != null) {
            this.streamer.write(this.streamer.getActiveFormat(), encodedScratch, 0, encodedScratch.length);
        }
    }

    /**
     * All or nothing: data goes into outputBuffer only if it fits whole, returning write's count.
     * Otherwise the data is dropped, the buffer is trimmed to less than one frame and 0 is
     * returned; e.g. 320 bytes offered with 100 free writes nothing.
     */
    public int readOutput(byte[] data, int offset, int length) {
        synchronized (this.outputBuffer) {
            if (this.outputBuffer.freeSpace() >= length) {
                return this.outputBuffer.write(data, offset, length);
            }
            if (TorviTix.debugLog) {
                System.out.println(ResourceLookup.valueOf(96, ""));
            }
        }
        drainBuffer(this.outputBuffer);
        return 0;
    }

    /**
     * Writes the bytes as given, without preprocessing; nothing happens without a recorder, and a
     * missing format is only logged.
     */
    public void sendPayload(byte[] payload) {
        if (this.streamer.recorder != null) {
            AudioFormat fmt = this.streamer.getActiveFormat();
            if (fmt != null) {
                this.streamer.write(fmt, payload, 0, payload.length);
            } else {
                System.out.println(R.insert("", 2379));
            }
        }
    }
}
