package edu.taldetor.hep.koala.listeners;

import java.util.Date;

/**
 * Listener for KoalaGUI time updates
 * 
 */
public interface KoalaTimeListener {

	void updateTime(Date time);

}
