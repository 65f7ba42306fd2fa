/*
 * Keeps a static registry of encodings, seeded with the two PCM and two companding encodings, to
 * which getOrCreate adds a new CodecResolver when the lookup finds none. allNames copies the
 * registry into an array, skipping entries that the seen set already contains.
 */
package com.torvitix;


/**
 * Registry of encodings, looked up and created by name.
 */
public class CodecResolver extends AudioFormat.Encoding
{
    private static ToStringSet registry = new ToStringSet();
    static {
        registry.add(PCM_SIGNED);
        registry.add(PCM_UNSIGNED);
        registry.add(ALAW);
        registry.add(ULAW);
    }

    CodecResolver(String name) {
        super(name);
    }
	
	/**
	 * Compares by toString, so a null argument throws NullPointerException.
	 */
	public static boolean sameName(AudioFormat.Encoding a, AudioFormat.Encoding b) {
		return b.toString().equals(a.toString());
	}

    public static AudioFormat.Encoding[] allNames() {
        ToStringSet seen = new ToStringSet();
        ToStringSet result = new ToStringSet();
        for (AudioFormat.Encoding e : (Iterable<AudioFormat.Encoding>) registry) {
        	addUnique(e, seen, result);
        }
        return (AudioFormat.Encoding[]) result.toArray(new AudioFormat.Encoding[result.size()]);
    }
    
    /**
     * The new encoding goes into the shared static registry that allNames reads.
     */
    public static AudioFormat.Encoding getOrCreate(String name) {
        AudioFormat.Encoding result = (AudioFormat.Encoding) registry.findEqual(name);
        if (result == null) {
        	registry.add(result = new CodecResolver(name));
        }
        return result;
    }

    private static void addUnique(AudioFormat.Encoding e, ToStringSet seen, ToStringSet result) {
        if (!seen.contains(e)) {
            seen.add(e);
            result.add(e);
        }
    }
}
