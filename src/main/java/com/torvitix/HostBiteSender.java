/*
 * Abstract sender base that stores a destination address and logs it when debug logging is on.
 */
package com.torvitix;

import edu.taldetor.hep.panda.bite.BiteObjectSender;

import java.net.InetAddress;

public abstract class HostBiteSender implements BiteObjectSender {

	InetAddress address=null;

	public HostBiteSender(InetAddress _address) {
		address = _address;
		if(TorviTix.debugLog){System.out.println(R.insert("", 23) + address.getHostAddress());}
	}
}
