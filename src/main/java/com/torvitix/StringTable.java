/*
 * Package-private forwarders returning the results of R.insert and PrivateChatManager.valueOf
 * unchanged.
 */
package com.torvitix;

final class StringTable {
	static String insert(String in, int d) {
		return R.insert(in, d);
	}

	static String valueOf(int i, String s) {
		return PrivateChatManager.valueOf(i, s);
	}
}
