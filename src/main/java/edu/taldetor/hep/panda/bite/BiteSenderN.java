/*
 * Accepts bite acknowledgements from BiteAck messages and takes no action on any of them.
 */
package edu.taldetor.hep.panda.bite;

import edu.taldetor.hep.panda.im.BiteAck;

/**
 * Sender side of bite objects. This client sends whole objects, never bites,
 * so an acknowledgement has no pending bite to settle.
 */
public class BiteSenderN {
	public static void processAck(BiteAck ack) {
	}
}
