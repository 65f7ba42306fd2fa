/*
 * Mutable holder for one frame's type, start and end times, flags and payload; the constructor
 * stores the payload array reference without copying it.
 */
package com.torvitix;

public class Frame {
  public int type;
  public long startTime;
  public long endTime;
  public int flags;
  public byte payload[];

  public Frame(int type, long startTime, long endTime, int flags, byte [] payload) {
    this.type = type;
    this.startTime = startTime;
    this.endTime = endTime;
    this.flags = flags;
    this.payload = payload;
  }
}
