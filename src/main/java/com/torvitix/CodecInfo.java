package com.torvitix;

/**
 * Wrapper class for presentation of Codec-Names
 */
public class CodecInfo {
    public int extra = 0;
    int    id;
    int    sampleRate;
    String label;

    public CodecInfo(int Id, int SampleRate, String Name) {
        id         = Id;
        sampleRate = SampleRate;
        label   = Name;
    }
    public CodecInfo(CodecInfo source) {
        this.id         = source.id;
        this.sampleRate = source.sampleRate;
        this.label      = source.label;
        this.extra      = source.extra;
    }

    public int getId() { return id; }

    @Override
    public String toString() { return label; }
    
    public int getSampleRate() {
        return sampleRate;
    }
}
