/*
 * Timed entry carrying one public Stats payload.
 */
package com.torvitix;

public class MessageData extends TimedEntry
{
    public Stats payload;
}
