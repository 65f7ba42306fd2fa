/*
 * Logs each relayed room command at info level under TorviTix.logTag, as room ID, parameter and
 * sender joined by spaces; nothing else happens.
 */
package com.torvitix;

import android.util.Log;

import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.proxy.ProxyCommand;

/**
 * Receives the room commands that other users send through the server and logs them.
 */
public class CommandHandler implements ProxyCommandListener {
	public void onProxyCommand(ProxyCommand command, UserMobile from) {
		Log.i(TorviTix.logTag, command.roomID + " " + command.param + " " + from);
	}
}
