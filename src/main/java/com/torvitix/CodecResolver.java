package com.torvitix;

import com.torvitix.Encoding;

/**
 * Registry of encodings, looked up and created by name.
 */
public class CodecResolver extends Encoding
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
	
	public static boolean sameName(Encoding a, Encoding b) {
		return b.toString().equals(a.toString());
	}

    public static Encoding[] allNames() {
        ToStringSet seen = new ToStringSet();
        ToStringSet result = new ToStringSet();
        for (Encoding e : (Iterable<Encoding>) registry) {
        	addUnique(e, seen, result);
        }
        return (Encoding[]) result.toArray(new Encoding[result.size()]);
    }
    
    public static Encoding getOrCreate(String name) {
        Encoding result = (Encoding) registry.findEqual(name);
        if (result == null) {
        	registry.add(result = new CodecResolver(name));
        }
        return result;
    }

    private static void addUnique(Encoding e, ToStringSet seen, ToStringSet result) {
        if (!seen.contains(e)) {
            seen.add(e);
            result.add(e);
        }
    }
}
