/*
 * Interface for sending one object and reporting an isIOS flag and a socket type number.
 */
package edu.taldetor.hep.panda.bite;

public interface BiteObjectSender {
	void sendBiteObject(Object o);
	boolean isIOS();
	int getSocketType();
}
