/*
 * Holds one static SecureRTP instance and passes RTP/RTCP packets through it for protection and
 * unprotection. resetSession is the only shown path that creates the instance, and it does so only
 * when SecureRTP.isLoaded() is true. Before that, protectPacket and unprotectPacket return 0 and
 * initializeClient does nothing. buildKeyMaterial separately derives a 30-byte value by
 * interleaving a meeting option string with the session key bytes.
 */
package com.torvitix;

import android.util.Log;

import com.draberio.secure.SecureRTP;
import com.draberio.secure.SrtpListener;

import edu.taldetor.hep.panda.meeting.Meeting;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SrtpManager
{
    private static SrtpListener srtpInstance = null;
    private static boolean debugLogging = false;

    /**
     * The meeting option is looked up under one of two keys, depending on whether optionIndex is
     * 0. Returns null when the option is missing or when the option length plus the key length is
     * under 30. The session key is fetched before these checks.
     */
    public static byte[] buildKeyMaterial(Meeting meeting, int optionIndex)
    {
        String options = meeting.options;
        String meetingOption;
        if (optionIndex == 0) {
            meetingOption = Meeting.getMeetingOption(options, f.valueOf(6, ""));
        } else {
            meetingOption = Meeting.getMeetingOption(options, R.insert("", 3));
        }

        byte[] sessionKey = TorviTix.getSessionKey().getEncoded();

        if (meetingOption == null) {
            return null;
        }
        if (meetingOption.length() + sessionKey.length < 30) {
            return null;
        }
        // The length check above guarantees at least 30 input bytes, so the result is exactly 30
        // bytes.
        return mergeInterleaved(meetingOption.getBytes(), sessionKey, 30);
    }

    public static SrtpListener getSrtpInstance() { return srtpInstance; }

    /**
     * Alternates one byte from first and one from second, continuing with the remainder once
     * either runs out, and stops when limit bytes are taken. For first "abc" and a long second
     * array, the result is a, s0, b, s1, c, s2, then s3 onward to 30 bytes. With the even limit of
     * 30, the count never overshoots, because it grows by 2 only while both arrays have bytes left
     * and by 1 afterwards.
     */
    private static byte[] mergeInterleaved(byte[] first, byte[] second, int limit)
    {
        int i = 0;
        int j = 0;

        int firstLength = first.length;
        int secondLength = second.length;
        ArrayList<Byte> merged = new ArrayList<>();
        while ((i < firstLength) || (j < secondLength))
        {
            if (i < firstLength)
            {
                merged.add(Byte.valueOf(first[i]));
                i++;
            }
            if (j < secondLength)
            {
                merged.add(Byte.valueOf(second[j]));
                j++;
            }
            if (i + j >= limit) {
                break;
            }
        }
        byte[] result = new byte[merged.size()];
        int n = 0;
        for (Byte value : merged)
        {
            result[n] = value.byteValue();
            n++;
        }
        return result;
    }

    /**
     * Returns the instance's protect result, or 0 when no instance exists.
     */
    public static int protectPacket(byte[] packet, int length, ByteBuffer output, int offset, boolean rtcp)
    {
        if (srtpInstance == null) {
            return 0;
        }
        int i = srtpInstance.protect(packet, length, output, offset, rtcp);
        if (debugLogging) {
            System.out.printf(R.insert("", 725),
                    new Object[] {rtcp ? f.valueOf(270, "") : f.valueOf(202, ""), Integer.valueOf(length), Integer.valueOf(i) });
        }
        return i;
    }

    public static boolean isActive()
    {
        return srtpInstance != null;
    }

    /**
     * Creates and initializes the instance only once, and only when SecureRTP.isLoaded() is true.
     */
    private static void ensureInitialized() {
        Log.i(f.valueOf(83, ""), f.valueOf(90, ""));
        if (!SecureRTP.isLoaded()) {
            return;
        }
        if (srtpInstance == null)
        {
            srtpInstance = new SecureRTP();
            srtpInstance.initialize();
        }
    }

    /**
     * Initializes on first use, then resets the instance when one exists. Otherwise it does
     * nothing beyond logging.
     */
    public static void resetSession() {
        ensureInitialized();
        if (debugLogging) {
            Log.i(f.valueOf(58, ""),
                    new StringBuilder().append(f.valueOf(4, "")).append(srtpInstance != null).toString());
        }
        if (srtpInstance != null) {
            srtpInstance.reset();
        }
    }

    /**
     * Mirrors protectPacket in the inbound direction and returns 0 when no instance exists.
     */
    public static int unprotectPacket(byte[] packet, int length, ByteBuffer output, int offset, boolean rtcp)
    {
        if (srtpInstance == null) {
            return 0;
        }
        int i = srtpInstance.unProtect(packet, length, output, offset, rtcp);
        if (debugLogging) {
            System.out.printf(f.valueOf(132, ""),
                    new Object[] { rtcp ? f.valueOf(4, "") : f.valueOf(322, ""), Integer.valueOf(length), Integer.valueOf(i) });
        }
        return i;
    }

    /**
     * Has an effect only after resetSession has created the instance.
     */
    public static void initializeClient(byte[] keyBytes, byte[] saltBytes, int policy, int keyLength, int saltLength, boolean outbound)
    {
        if (srtpInstance == null) {
            return;
        }
        srtpInstance.clientInitialize(keyBytes, saltBytes, policy, keyLength, saltLength, outbound);
    }
}
