/*
 * Callback that receives a list as a raw Vector through setPandaList.
 */
package edu.taldetor.hep.koala.listeners;

import java.util.Vector;

public interface PandaPresenceListener {

	void setPandaList(Vector vec);
}
