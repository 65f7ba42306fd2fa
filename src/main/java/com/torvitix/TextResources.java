/*
 * A package-private forwarder returning the result of R.insert unchanged.
 */
package com.torvitix;

final class TextResources {
	static String insert(String in, int d) {
		return R.insert(in, d);
	}
}
