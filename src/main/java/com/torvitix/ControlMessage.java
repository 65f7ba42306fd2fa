/*
 * Pairs a record with its sender's id, as read by RtpSession.updateMember.
 */
package com.torvitix;

public class ControlMessage {
    public Record body;
    public long      sourceId;
}
