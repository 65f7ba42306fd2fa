/*
 * Callback that receives an object with its source IP, an int tag and a success flag.
 */
package edu.taldetor.hep.panda.bite;

public interface BiteObjectReceiver {
	void gotBiteObject(String IP, int tag, boolean ok, Object o);
}
