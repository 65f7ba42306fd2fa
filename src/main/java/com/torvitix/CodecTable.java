/*
 * Builds a static table of codec profiles keyed by integer codes and serves lookups from it. A
 * static initializer fills the map once, when the class loads, so every static accessor sees the
 * complete table. Callers ask whether a code exists, fetch its profile, or take all profiles at
 * once.
 */
package com.torvitix;

import java.util.HashMap;

public class CodecTable {

    /**
     * Raw map from boxed integer codes to CodecProfile instances; it stays null only until the
     * static block runs.
     */
    private static HashMap modes = null;
    public static final int MAX_KBPS = 320;

    static {
        // Runs before any static method can be called, so get, contains and getAll never meet a
        // null map.
        init();
    }

    /**
     * HashMap gives no ordering, so the array's order is unspecified and can differ from the
     * insertion order below.
     */
    public static Object[] getAll() {
        return modes.values().toArray();
    }

    /**
     * True only for the codes entered in init; an unknown code such as 1 yields false because the
     * lookup returns null.
     */
    public static boolean contains(int kbps) {
        return modes.get(new Integer(kbps)) != null;
    }

    /**
     * Assigns a fresh map, so any call to this method discards earlier entries before refilling
     * it.
     */
    private static void init() {
        modes = new HashMap();

        // In every entry the map key equals the ninth constructor argument (0 here, 84 on the next
        // line), so a new row must keep both numbers the same.
        modes.put(new Integer(0), new CodecProfile(AudioFormat.Encoding.ALAW, 8000.0F, 8, 1, 1, 8000.0F, true, 160, 0, ResourceLookup.valueOf(3, "")));
        modes.put(new Integer(84), new CodecProfile(AudioFormat.Encoding.ALAW, 16000.0F, 8, 1, 1, 16000.0F, true, 160, 84, ResourceLookup.valueOf(158, "")));
        modes.put(new Integer(8), new CodecProfile(AudioFormat.Encoding.ULAW, 8000.0F, 8, 1, 1, 8000.0F, true, 160, 8, ResourceLookup.valueOf(2183, "")));
        modes.put(new Integer(91), new CodecProfile(AudioFormat.Encoding.ULAW, 16000.0F, 8, 1, 1, 16000.0F, true, 160, 91, ResourceLookup.valueOf(23, "")));
        // The encoding objects on this line and the last three lines come from CodecResolver
        // rather than fixed AudioFormat.Encoding constants.
        modes.put(new Integer(3), new CodecProfile(CodecResolver.getOrCreate(ResourceLookup.valueOf(288, "")), 8000F, -1, 1, 33, 50F, true, 33, 3, R.insert("", 200)));
        modes.put(new Integer(122), new CodecProfile(AudioFormat.Encoding.PCM_SIGNED, 8000.0F, 16, 1, 2, 8000.0F, true, 320, 122, R.insert("", 270)));
        modes.put(new Integer(111), new CodecProfile(AudioFormat.Encoding.PCM_SIGNED, 8000.0F, 16, 2, 4, 8000.0F, true, 320, 111, ResourceLookup.valueOf(1881, "")));
        modes.put(new Integer(112), new CodecProfile(AudioFormat.Encoding.PCM_SIGNED, 16000.0F, 16, 1, 2, 16000.0F, true, 320, 112, R.insert("", 17)));
        modes.put(new Integer(113), new CodecProfile(AudioFormat.Encoding.PCM_SIGNED, 16000.0F, 16, 2, 4, 16000.0F, true, 320, 113, R.insert("", 200)));
        modes.put(new Integer(114), new CodecProfile(AudioFormat.Encoding.PCM_SIGNED, 32000.0F, 16, 1, 2, 32000.0F, true, 320, 114, R.insert("", 99)));
        modes.put(new Integer(115), new CodecProfile(AudioFormat.Encoding.PCM_SIGNED, 32000.0F, 16, 2, 4, 32000.0F, true, 320, 115, ResourceLookup.valueOf(1269, "")));
        modes.put(new Integer(11), new CodecProfile(AudioFormat.Encoding.PCM_SIGNED, 44100.0F, 16, 1, 2, 44100.0F, true, 320, 11, ResourceLookup.valueOf(154, "")));
        modes.put(new Integer(10), new CodecProfile(AudioFormat.Encoding.PCM_SIGNED, 44100.0F, 16, 2, 4, 44100.0F, true, 320, 10, ResourceLookup.valueOf(42, "")));
        modes.put(new Integer(116), new CodecProfile(AudioFormat.Encoding.PCM_SIGNED, 48000.0F, 16, 1, 2, 48000.0F, true, 320, 116, ResourceLookup.valueOf(4, "")));
        modes.put(new Integer(117), new CodecProfile(AudioFormat.Encoding.PCM_SIGNED, 48000.0F, 16, 2, 4, 48000.0F, true, 320, 117, R.insert("", 5)));
        modes.put(new Integer(97), new CodecProfile(CodecResolver.getOrCreate(ResourceLookup.valueOf(-80, "")), 8000.0F, 16, 1, 1, 8000.0F, false, 38, 97, ResourceLookup.valueOf(350, "")));
        modes.put(new Integer(96), new CodecProfile(CodecResolver.getOrCreate(ResourceLookup.valueOf(483, "")), 16000.0F, 16, 1, 1, 16000.0F, false, 38, 96, R.insert("", 4)));
        modes.put(new Integer(98), new CodecProfile(CodecResolver.getOrCreate(R.insert("", 4)), 32000.0F, 16, 1, 1, 32000.0F, false, 38, 98, ResourceLookup.valueOf(169, "")));
    }

    /**
     * Returns null for a code with no entry, so callers should call contains first or check the
     * result.
     */
    public static CodecProfile get(int kbps) {
        return ((CodecProfile) modes.get(new Integer(kbps)));
    }
}
