/*
 * A single callback that receives each XchangeCom message.
 */
package com.torvitix;

import edu.taldetor.hep.panda.im.XchangeCom;

/**
 * Told about exchange messages between two users.
 */
public interface XchangeListener {
	public void onMessage(XchangeCom message);
}
