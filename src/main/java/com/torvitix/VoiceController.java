/*
 * Drives an audio session set up from command-line style arguments. The constructor parses
 * logging, codec settings, packet sizes and warm-up time, builds and starts the SessionSettings
 * stream, and pushes the parsed values into SessionSettings statics. A SessionClient protocol
 * session follows the running flag, and an AudioCaptureThread stream session follows
 * wantConnected. setRunningFlag and setConnected start or stop these sessions. The error callbacks
 * tear a session down and then reapply the current flag to rebuild it. Many setters only forward
 * to SessionSettings static state.
 */
package com.torvitix;

import android.util.Log;

import com.torvitix.eat.audio.speex.SpeexLib;

import java.util.Date;

public class VoiceController {

	public static boolean autoReconnect = true;
	public static boolean verbose = false;
	
	/**
	 * Both tables are indexed by settings.codec with valid indices 0 to 2, and any other index
	 * throws ArrayIndexOutOfBoundsException. Table A is used when quality is at least 0 and native
	 * Speex is ready. Table B is used otherwise, and also when quality is -1.
	 */
	private static int levelTableA[] = { 97, 96, 96 };
	private static int levelTableB[] = { 3, 0, 84 };
	private static boolean nativeSpeexReady = true;

	/**
	 * Points at the most recently constructed controller.
	 */
	public static VoiceController instance = null;
	
	public static int bufferLength = 20;
	public static int retryCount = 5;
	public static int channels = 2;
	
	public static boolean propertyMatchesFirst = false;
	public static boolean propertyMatchesSecond = false;
	private static String logTag = R.insert("", 123);
	
	public static int warmupSeconds = 0;
	/** Non-zero: captured audio is sent as it is, without preprocessing. */
	public static int bypassMode = 0;
	
	/**
	 * running is the wanted state of the protocol session, and wantConnected is the wanted state
	 * of the stream session. Each is reset to false when starting its session fails.
	 */
	private boolean running = false;
	private boolean wantConnected = false;
	private long lastTime = 0;

	private String lastError = null;
	private String pendingUrl = null;
	
	/**
	 * These are true only while stopProtocolNow or stopStream is shutting down the matching
	 * session.
	 */
	public boolean stopping = false;
	public boolean pausing = false;
	
	private int level = 0;
	private int frameCount = 0;
	
	public int currentLevel = 0;
	public int lastSeq = 0;
	public int errorCode = 0;
	public boolean ready = true;
	
	private String tag = ResourceLookup.valueOf(5, "");
	private boolean useLogging = false;
	
	private int minSize = 0;
	private int maxSize = 0;
	private int channelMode = 4;
	
	private String inputPath = null;
	public SessionClient protocolSession = null;
	public AudioCaptureThread streamSession = null;
	public AudioMixer serverInfo = null;
	
	private String systemProperty = System.getProperties().getProperty(R.insert("", 280));
	private boolean hasFailed = false;
	
	/**
	 * Each flag lets one error callback leave ready false. After that single use, every later
	 * onError (retryAllowed) or onFatalError (retryAllowedAgain) sets ready to true.
	 */
	private boolean retryAllowed = true;
	private boolean retryAllowedAgain = true;
	
	/**
	 * quality chooses the bitrate rule (-1, -2, or 0 and above) and is also the SessionSettings
	 * buffer length. bitrate is the value passed to setAudioMode.
	 */
	private class Settings
	{
		int codec = 2;
		private int quality = 8;
		int bufferMs = 250;
		boolean enabled = true;
		boolean stereo = true;
		int bitrate = 2;
		boolean vad = true;
	}
	
	TorviTix appSetting = TorviTix.instance;
	Settings settings;
	
	private ParticipantTableModel notifier;
	public static void logMessage(String message) {
	}

	/**
	 * args[0] is the logging level and args[1] the settings string. With exactly three arguments,
	 * args[2] is the minimum packet size. Otherwise args[2] is an input path, followed by packet
	 * size, maximum size, warm-up seconds and a ready flag.
	 */
	public VoiceController(String[] args) {
		instance = this;
		
		// equalsIgnoreCase is called on both property values, so both system properties must be
		// set or construction throws NullPointerException.
		propertyMatchesFirst = systemProperty.equalsIgnoreCase(R.insert("", 74));
		propertyMatchesSecond = systemProperty.equalsIgnoreCase(ResourceLookup.valueOf(2679, ""));
		nativeSpeexReady = SpeexLib.isAvailable();
		
		String propertyValue = System.getProperties().getProperty(R.insert("", 190));
		if(propertyValue.equalsIgnoreCase(R.insert("", 62))) {
			System.out.println(R.insert("", -1));
			nativeSpeexReady = false;
		}
		
		ResourceLookup.valueOf(583, "");
		
		// Levels 0 and 2 turn logging on, and levels 1 and 3 turn it off. Levels 2 and 3 also
		// clear verbose. A non-numeric level throws NumberFormatException.
		int loggingLevel = Integer.parseInt(args[0]);
		if(loggingLevel == 0) {
			useLogging = true;
		}
		if(loggingLevel == 1) {
			useLogging = false;
		}
		if(loggingLevel == 2) {
			useLogging = true;
			verbose = false;
		}
		if(loggingLevel == 3) {
			useLogging = false;
			verbose = false;
		}
		
		if(useLogging) {
			System.getProperties().setProperty(R.insert("", 5), R.insert("", -46));
		}
		settings = parseSettings(args[1]);
		
		// Exactly two arguments parse the settings, print a message and end the process with
		// status 0.
		if(args.length == 2) {
			System.out.println(ResourceLookup.valueOf(136, ""));
			System.exit(0);
		}
		
		int minPacketsize = 11000;
		int maxPacketSize = 11000;

		// With three arguments, the maximum stays 11000. With four or more, args[3] sets both
		// sizes, and args[4] can then replace the maximum.
		if(args.length == 3) {
			minPacketsize = Integer.parseInt(args[2]);
		}
		
		if(args.length >= 4) {
			inputPath = args[2];
			maxPacketSize = Integer.parseInt(args[3]);
			minPacketsize = maxPacketSize;
		}
		
		if(args.length >= 5) {
			maxPacketSize = Integer.parseInt(args[4]);
		}
		
		if(args.length >= 6) {
			warmupSeconds = Integer.parseInt(args[5]);
		}
		
		if(args.length >= 7)
		{			
			boolean useLogging = args[6].equalsIgnoreCase(ResourceLookup.valueOf(106, ""));
			this.setActiveFlag(useLogging);
		}
		
		if(args.length >= 8) {
			String class2 = args[7];
		}
		
		serverInfo = new AudioMixer(this);
		notifier = new ParticipantTableModel(this);
		this.minSize = minPacketsize;
		this.maxSize = maxPacketSize;
		
		// For example, args[3] of 8000 and args[4] of 0 give 8000 for both sizes.
		if(this.maxSize == 0) {
			this.maxSize = this.minSize;
		}

		// Any construction failure is reported through onInitError, and the process then ends with
		// status 0.
		try {
			audioStream = new SessionSettings(this, inputPath, this.minSize, this.minSize + 1, this.maxSize, this.maxSize + 1, 500000.0D);
		}
		catch(Exception e) {
			this.onInitError(e.getMessage());
			System.exit(0);
		}
		
		// The stream runs before setAudioMode applies the parsed bitrate and the remaining
		// settings reach SessionSettings.
		audioStream.start();
		
		// determine mode
		setAudioMode(settings.bitrate);
		
		SessionSettings.setFeatureFlag(settings.enabled);
		// This overwrites any ready value set from args[6] above.
		this.setActiveFlag(settings.stereo);
		
		SessionSettings.setDebugEnabled(settings.stereo);
		SessionSettings.setTimeoutMs(settings.bufferMs);
		SessionSettings.setMaxSize(3000);
		SessionSettings.setVerboseEnabled(settings.vad);
		SessionSettings.setBufferLength(settings.quality);
		
		// warm up necessary?
		if(warmupSeconds > 0) {
			// Warm-up clears the feature and debug flags and opens the stream session through
			// setPaused(true). It then waits a fixed two seconds, not warmupSeconds, and starts
			// the protocol session.
			SessionSettings.setFeatureFlag(false);
			SessionSettings.setDebugEnabled(false);
			setPaused(true);
			logMessage(ResourceLookup.valueOf(95, ""));
			
			try {
				Thread.sleep(2000L);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
			
			setRunningState(true);
			logMessage(R.insert("", 78));
			logInfo(ResourceLookup.valueOf(1023, "") + warmupSeconds);
		}
	}

	/**
	 * quality -1 gives levelTableB[codec], so codec 1 gives 0. quality -2 uses the codec number
	 * itself, optionally replaced by field 6, and falls back to 84 when CodecTable has no entry
	 * for it. Any quality of 0 or more uses levelTableA when native Speex is ready, and
	 * levelTableB otherwise.
	 */
	private final Settings parseSettings(String arg) {
		Settings settings = new Settings();
		
		try {
			String[] args = arg.split("");
			settings.codec = Integer.parseInt(args[0]);
			settings.enabled = args[1].equalsIgnoreCase(R.insert("", 2961));
			settings.bufferMs = Integer.parseInt(args[2]);
			settings.vad = args[3].equalsIgnoreCase(ResourceLookup.valueOf(399, ""));
			settings.stereo = args[4].equalsIgnoreCase(ResourceLookup.valueOf(258, ""));
			settings.quality = Integer.parseInt(args[5]);
			
			boolean masterCodecUninitialized = settings.quality == -1;
			boolean forcedOpusEncoding = settings.quality == -2;
			boolean speexEncodingEnabled = (settings.quality >= 0) && nativeSpeexReady;
			
			boolean safeToCheckForManual = args.length > 6;
			
			if(masterCodecUninitialized) {
				settings.bitrate = levelTableB[settings.codec];
			}
			
			else if(forcedOpusEncoding) {
				if(safeToCheckForManual) {
					settings.codec = Integer.parseInt(args[6]);
				}
				
				if (CodecTable.get(settings.codec) == null) settings.codec = 84;
				
				settings.bitrate = settings.codec;				
			}
			
			else {
				if(speexEncodingEnabled) {
					settings.bitrate = levelTableA[settings.codec];
				}
				
				else {
					settings.bitrate = levelTableB[settings.codec];
				}
			}
		}
		catch(ArrayIndexOutOfBoundsException e) {
			// Too few fields, or a codec index outside 0..2, replace every field with fixed
			// defaults: quality -2, and codec and bitrate 84. A NumberFormatException is not
			// caught here.
			System.out.println(ResourceLookup.valueOf(-17, "") + e.getMessage());			
			
			settings.codec = 84;
			settings.bitrate = settings.codec;
			settings.enabled = false;
			settings.bufferMs = 250;
			settings.vad = true;
			settings.stereo = false;
			settings.quality = -2;
		}
		
		return settings;
	}

	/**
	 * Forwards to the same timeout setting the constructor fills from bufferMs.
	 */
	public void setGain(int gain) {
		System.out.println(ResourceLookup.valueOf(200, "") + gain);
		SessionSettings.setTimeoutMs(gain);
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Acts only when running is set and no protocol session exists, and returns true otherwise. If
	 * the constructor throws, or open fails or throws, protocolSession stays null and the method
	 * returns false, which setRunningFlag stores into running.
	 */
	public synchronized boolean startProtocol() {

		boolean ok = true;
		boolean status = false;

		if(running && protocolSession == null) {
			logMessage(new Date() + ResourceLookup.valueOf(190, "") + serverInfo);
			try
			{
				protocolSession = new SessionClient(this, this.serverInfo, lastError);	
			}
			catch(IllegalStateException e) {
				protocolSession = null;
				e.printStackTrace();
				return false;
			}
			
			try {
				status = protocolSession.open(lastError);
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			if(!status)
			{
				this.protocolSession = null;
				ok = false;
			}
		}
		return ok;
	}

	public RtpSession audioStream;
	public RtpSession getAudioStream()
	{
		return audioStream;
	}
	
	public void onInitError(String message) {
	}

	public void exitApp()
	{
		System.exit(-1);
	}

	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * pausing is raised with a 100 ms wait before stop and 200 ms after. There is 500 ms more if
	 * the capture worker is still alive. The reference and frame count are cleared even if the
	 * worker lives on, and wantConnected is left unchanged.
	 */
	public void stopStream() {
		if(streamSession != null) {
			pausing = true;
			try	{
				Thread.sleep(100L);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}

			try {
				streamSession.stop();
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(200L);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}

			pausing = false;
			if(streamSession != null) {
				if(streamSession.worker.isAlive()) {
					try {
						Thread.sleep(500L);
					}
					catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			streamSession = null;
			this.frameCount = 0;
		}
	}

	public void setRate(double rate) {
		SessionSettings.setSecondaryScale(rate);
	}

	public void notifyStreamError() {
		if(streamSession == null) {
			// nothing to do!
		}
		else if(streamSession.encoder != null) {
			streamSession.encoder.reset();
		}
	}

	/**
	 * Maps codecIndex with the same rules as parseSettings, and a bad index in the table branches
	 * gives mode 96. In the -2 branch, 96 or 97 also call setNativeMode(8). That sets quality to
	 * 8, so later calls take a table branch. setConnected then reopens the stream if it is wanted.
	 */
	public void setMode(int codecIndex) {
		if(streamSession != null) {
			stopStream();
		}

		try	{
			Thread.sleep(1000L);
		}
		catch(InterruptedException e) {
			e.printStackTrace();
		}

		try {
			if(this.settings.quality == -1) {
				setAudioMode(levelTableB[codecIndex]);
			}	
			
			else if(this.settings.quality == -2) {
				if(codecIndex == 96 || codecIndex == 97) {
					setNativeMode(8);
				}

				setAudioMode(codecIndex);
			}
			
			else if(this.settings.quality >= 0 && nativeSpeexReady) {
				setAudioMode(levelTableA[codecIndex]);
			}
			
			else {
				setAudioMode(levelTableB[codecIndex]);
			}
		}
		catch(ArrayIndexOutOfBoundsException e) {
			setAudioMode(96);
		}

		settings.codec = codecIndex;
		if(streamSession != null) {
			streamSession.restart();
		}

		setConnected(wantConnected);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * running and wantConnected are left unchanged, so no session is reopened here. A construction
	 * failure ends the process with status 0.
	 */
	public void restartAudio(String path, int minPacketsize, int maxPacketSize) {
		releaseResources();

		try {
			audioStream = new SessionSettings(this, path, minPacketsize, minPacketsize + 1, maxPacketSize, maxPacketSize + 1, 500000.0D);
		}
		catch(Exception e) {
			e.printStackTrace();
			this.onInitError(e.getMessage());
			System.exit(0);
		}

		audioStream.start();
	}

	public boolean isEnabled() {
		return ready;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Creates the capture thread with pendingUrl only when the stream is wanted and absent.
	 * Returns false only if the constructor throws IllegalStateException.
	 */
	public synchronized boolean startStreamSession()
	{
		boolean ok = true;
		if(wantConnected && streamSession == null) {
			logMessage(ResourceLookup.valueOf(92, "") + serverInfo);

			try {
				streamSession = new AudioCaptureThread(this, pendingUrl);
			}
			catch(IllegalStateException e) {
				streamSession = null;
				e.printStackTrace();
				ok = false;
			}
		}

		return ok;
	}

	/**
	 * Unless hasFailed is set with a live protocol session, this stores lastError, stops the
	 * protocol session and applies the one-time retry rule. setRunningFlag(running) then lets a
	 * running controller open a new SessionClient with that error. The encoder reset runs in every
	 * case.
	 */
	public void onError(String message)
	{
		Log.e(ResourceLookup.valueOf(3, ""), ResourceLookup.valueOf(4, "") + message);
		
		if(hasFailed && protocolSession != null) {
			logMessage(ResourceLookup.valueOf(230, ""));
		}
		else {
			setLastError(message);
			
			try {
				logMessage(ResourceLookup.valueOf(609, ""));
				Thread.sleep(50L);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			if(protocolSession != null) {
				this.stopProtocolNow();
			}
			
			if(protocolSession != null) {
				protocolSession.restart();
			}
			if(!ready && retryAllowed) {
				retryAllowed = false;
			}
			else {
				ready = true;
			}

			this.setRunningFlag(this.running);
		}
		
		notifyStreamError();
	}

	public boolean hasServerName() {
		return inputPath != null;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * channelMode is also passed to SessionSettings.setRetryCount.
	 */
	public void setChannelMode(int channelMode) {
		this.channelMode = channelMode;
		SessionSettings.setRetryCount(channelMode);
	}

	public void setPendingUrl(String url) {
		logMessage(ResourceLookup.valueOf(169, "") + url);
		pendingUrl = url;
	}

	/**
	 * true keeps running only if an existing or newly started protocol session is in place. false
	 * stops the session and returns false.
	 */
	public boolean setRunningFlag(boolean running) {
		this.running = running;
		if(this.running) {
			if(TorviTix.debugLog) {
				System.out.println(R.insert("", 4));
			}
			if(protocolSession == null) {
				this.running = this.startProtocol();
			}
		} else {
			this.stopProtocolNow();
			this.running = false;
		}

		return this.running;
	}

	/**
	 * stopStream and stopProtocolNow leave wantConnected and running unchanged. The two start
	 * calls therefore reopen only the sessions that were wanted before.
	 */
	public void restartAll() {
		this.stopStream();
		this.stopProtocolNow();
		((SessionSettings)audioStream).releaseAll();
		this.startStreamSession();
		this.startProtocol();
	}

	public void logInfo(String message) {
		logMessage(R.insert("", 95) + message);
	}

	/**
	 * With a live capture worker, the stream is paused or resumed in place. Otherwise setConnected
	 * creates or stops the stream session.
	 */
	public void setPaused(boolean wantConnected) {
		
		logMessage(R.insert("", 55) + wantConnected);
		if(streamSession != null && streamSession.worker != null && streamSession.worker.isAlive()) {
			logMessage(ResourceLookup.valueOf(121, "") + wantConnected);
			if(wantConnected) {
				streamSession.resumeCapture();
				this.wantConnected = true;
			}
			else {
				streamSession.pauseCapture();
				this.wantConnected = false;
			}
		}
		else {
			setConnected(wantConnected);
		}
	}

	/**
	 * Unlike stopProtocolNow, this closes the session but keeps the reference.
	 */
	public boolean stopProtocol() {
		if(protocolSession == null)
		{
			return false;
		}
		else
		{
			protocolSession.close();
			logMessage(R.insert("", 338));
			return true;
		}
	}

	/**
	 * Changing quality here alters which branch setMode takes.
	 */
	public void setNativeMode(int nativeMode) {
		this.settings.quality = nativeMode;
		SessionSettings.setBufferLength(nativeMode);
	}

	public void setLastError(String error) {
		logMessage(ResourceLookup.valueOf(207, "") + error);
		lastError = error;
	}

	public void setMuted(boolean value) {
		SessionSettings.setVerboseEnabled(value);
	}

	public boolean isMuted() {
		return SessionSettings.isVerboseEnabled();
	}

	public int getMode() {
		return this.settings.codec;
	}

	/**
	 * Every mode chosen by the constructor and setMode ends up here, so audioStream must already
	 * exist.
	 */
	public void setAudioMode(int mode) {
		audioStream.setTtl(mode);
	}

	public void setRunningState(boolean state) {
		setRunningFlag(state);
	}

	public ParticipantTableModel getNotifier() {
		return notifier;
	}

	/**
	 * The stream-side counterpart of onError. It stores the message through setPendingUrl, stops
	 * the stream, applies the one-time retry rule with retryAllowedAgain, and then reopens the
	 * stream if it is wanted.
	 */
	public void onFatalError(String message) {
		
		Log.e(R.insert("", 70), R.insert("", 75) + message);
		setPendingUrl(message);
		try {
			logMessage(R.insert("", 114));
			Thread.sleep(50L);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		if(streamSession != null) {
			stopStream();
		}

		if(streamSession != null) {
			streamSession.restart();
		}

		if(ready == false && retryAllowedAgain) {
			retryAllowedAgain = false;
		}
		else {
			ready = true;
		}

		setConnected(wantConnected);
	}

	/**
	 * Returns true only if a stream session already exists or was just created. false always stops
	 * the stream.
	 */
	public boolean setConnected(boolean wantConnected) {
		this.wantConnected = wantConnected;

		if(this.wantConnected) {
			this.wantConnected = startStreamSession();
		}
		else {
			stopStream();
			this.wantConnected = false;
		}

		return this.wantConnected;
	}

	public double getRate() {
		return SessionSettings.getSecondaryScale();
	}
	
	/**
	 * Shares this object's monitor with startProtocol and startStreamSession. The waits match
	 * stopStream's, and a worker still alive afterwards is only logged. The reference is dropped
	 * and level is reset either way.
	 */
	public synchronized void stopProtocolNow() {
		if(protocolSession != null) {
			stopping = true;
			
			try	{
				Thread.sleep(100L);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}

			try {
				protocolSession.terminate();
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(200L);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}

			stopping = false;
			if(protocolSession != null && protocolSession.worker != null && protocolSession.worker.isAlive()) {
				try {
					Thread.sleep(500L);
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}
			}

			if(protocolSession != null && protocolSession.worker != null && protocolSession.worker.isAlive()) {
				logMessage(ResourceLookup.valueOf(110, ""));
			}
			
			protocolSession = null;
			level = 0;
		}
	}

	public void onWarning(String warning) {
	}

	public double getVolume() {
		return SessionSettings.getScaleFactor();
	}

	public void setFrameCountValue(int frameCount) {
		this.frameCount = frameCount;
	}

	/**
	 * Sets the same feature flag the constructor takes from settings.enabled.
	 */
	public void setDebugOutput(boolean mute)
	{
		System.out.println(R.insert("", 475) + mute);
		SessionSettings.setFeatureFlag(mute);
	}

	/**
	 * ready is the value isReady and isEnabled return, and the value the retry rule checks.
	 */
	public void setActiveFlag(boolean enabled) {
		if(TorviTix.debugLog) {
			Log.i(R.insert("", 833), R.insert("", 899) + enabled);
		}

		ready = enabled;
	}

	public void onStatus(String status) {
		
	}

	/**
	 * Reports the debug flag that the constructor and setRecordingEnabled set.
	 */
	public boolean isStarted() {
		return SessionSettings.isDebugEnabled();
	}

	/**
	 * Unlike the stop methods, this does not wait, does not raise stopping or pausing, and does
	 * not change running or wantConnected.
	 */
	public void releaseResources() {
		if(protocolSession != null) {
			try {
				protocolSession.terminate();
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
			protocolSession = null;
		}

		if(streamSession != null) {
			try {
				streamSession.stop();
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
			streamSession = null;
		}

		if(audioStream != null) {
			audioStream.shutdown();
		}
	}

	public void setFade(double fade) {
		SessionSettings.setScaleFactor(fade);
	}

	/**
	 * true also sets ready, while false leaves ready as it is.
	 */
	public void setRecordingEnabled(boolean enabled)
	{
		Log.i(ResourceLookup.valueOf(473, ""), ResourceLookup.valueOf(5, "") + enabled);
		if(enabled)
		{
			this.ready = enabled;
		}
		SessionSettings.setDebugEnabled(enabled);
	}
}
