/*
 * Keeps process-wide session settings in static fields with plain getters and setters, and adds
 * member handling on top of RtpSession. setMaxSize derives packetsPerSecond from the current
 * codec's sample format. The instance methods work on the inherited members map, and every member
 * they create is a StreamItem.
 */
package com.torvitix;

import java.util.Iterator;

public class SessionSettings extends RtpSession
{
    /**
     * Static fields, so every instance and caller shares one copy of each value.
     */
    private static double scaleFactor = 1.0D;
    private static double secondaryScale = 1.0D;
    private static int timeoutMs = 300;
    private static boolean featureFlag = false;
    private static boolean debugEnabled = false;
    private static boolean verboseEnabled = false;
    private static int bufferLength = 8;
    private static int retryCount = 4;
    /**
     * Keeps this default until setMaxSize recomputes it.
     */
    private static int packetsPerSecond = 15;
    private static int maxSize2 = 3000;
    private static boolean enabled = true;

    public SessionSettings(VoiceController controller, String iface, int rtpPort, int maxSize, int rtcpPort, int clockRate, double bandwidth)
            throws Exception
    {
        super(controller, iface, rtpPort, maxSize, rtcpPort, clockRate, bandwidth);
    }

    public static boolean isDebugEnabled() { return debugEnabled; }

    public static void setBufferLength(int length) { bufferLength = length; }

    public static void setMaxSize(int maxSize)
    {
        maxSize2 = maxSize;
        // The format comes from the CodecTable entry selected by getTtl().
        AudioFormat format = CodecTable.get(getTtl()).settings;
        float sampleRate = format.getSampleRate();
        float doubledRate = sampleRate * 2.0F;
        int i = 320000;
        // Float division, because doubledRate is a float. With 8000 Hz and 1 channel, d = 320000 /
        // 16000 = 20, so a maxSize of 3000 gives 150.
        double d = i / (format.getChannels() * doubledRate);
        packetsPerSecond = ((int)(maxSize2 / d));
    }

    public static void setDebugEnabled(boolean enabled) { debugEnabled = enabled; }

    public static int getPacketsPerSecond() { return packetsPerSecond; }

    public static double getScaleFactor() { return scaleFactor; }

    public static int getTimeoutMs() { return timeoutMs; }

    public static int getRetryCount() { return retryCount; }

    public static void setEnabled(boolean enabled) { SessionSettings.enabled = enabled; }

    public static void setVerboseEnabled(boolean enabled) { verboseEnabled = enabled; }

    public static boolean isEnabled() { return enabled; }

    public static void setScaleFactor(double factor) { scaleFactor = factor; }

    public static boolean isFeatureFlag() { return featureFlag; }

    public static void setRetryCount(int count) { retryCount = count; }

    public static double getSecondaryScale() { return secondaryScale; }

    public static boolean isVerboseEnabled() { return verboseEnabled; }

    public static void setFeatureFlag(boolean flag) { featureFlag = flag; }

    public static int getMaxSize2() { return maxSize2; }

    public static int getBufferLength() { return bufferLength; }

    public static void setSecondaryScale(double scale) { secondaryScale = scale; }

    public static void setTimeoutMs(int timeout) { timeoutMs = timeout; }

    public void addAndFill(BlockInputStream stream)
    {
        // Id -1 is reserved for a stream-fed member, and any existing member under that id is
        // removed before a fresh one is created.
        Long id = new Long(-1L);
        if (members.containsKey(id)) {
            removeMember(id.longValue());
        }
        getOrCreateMember(id).label = R.insert("", 6);
        ((StreamItem)getOrCreateMember(id)).setSource(stream);
    }

    public void releaseAll()
    {
        Iterator iterator = getMemberCollection().iterator();
        while (iterator.hasNext()) {
            // Every member must be a StreamItem for this cast to succeed.
            StreamItem item = (StreamItem)iterator.next();
            item.updateRates();
        }
    }

    /**
     * Returns -1 and leaves the existing member unchanged when the id is already present.
     * Otherwise it stores a new StreamItem wired to eventSink.serverInfo, refreshes the notifier,
     * and returns 1.
     */
    @Override
    public synchronized int createMember(Long id)
    {
        if (members.containsKey(id)) {
            return -1;
        }
        StreamItem item = new StreamItem(id);
        item.setListener(eventSink.serverInfo);
        members.put(id, item);
        eventSink.getNotifier().refresh();
        return 1;
    }
}
