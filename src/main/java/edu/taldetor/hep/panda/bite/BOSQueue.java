/*
 * Interface exposing an IP string and an untyped sending-queue object.
 */
package edu.taldetor.hep.panda.bite;

public interface BOSQueue {
	String getIP();
	Object getSendingQueue();
}
