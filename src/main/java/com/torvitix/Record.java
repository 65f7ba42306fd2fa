package com.torvitix;

/**
 * A simple record structure.
 */
public class Record {
    /**
     * The record kind.
     */
    public byte kind;

    /**
     * The text of the record.
     */
    public String text;
}
