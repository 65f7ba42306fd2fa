package edu.taldetor.hep.koala.listeners;

import java.util.Date;

/**
 * Purpose: handle idle/away callbacks 
 */
public interface IdleListener {
	void setIdleAway(final Date idleSince, boolean isAway);
}
