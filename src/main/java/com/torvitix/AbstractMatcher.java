/*
 * Shared empty AudioFormat array that BaseFilter.findAll passes to toArray.
 */
package com.torvitix;

final class AbstractMatcher {
	static final AudioFormat[] emptyItems = new AudioFormat[0];
}
