/*
 * Forwards valueOf unchanged to PrivateChatManager.valueOf, passing the same int and string.
 */
package com.torvitix;

public final class f {
	public static String valueOf(int i, String s) {
		return PrivateChatManager.valueOf(i, s);
	}
}
