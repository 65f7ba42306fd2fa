/*
 * String helpers for comparing names. They count position-by-position character matches, reduce
 * text to upper-case letters, and compare phonetic codes by position.
 */
package com.torvitix;

import java.util.Locale;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringEncoder;

final class StringMatchUtil {

	// equals codes which matched
	static int countMatchingChars(String a, String b) {
		int i = 0;
		if (a == null || b == null) return 0;
		// Only the shorter length is compared, so "ABCD" and "ABXDZ" give 3.
		int length = (a.length() > b.length()) ? b.length() : a.length();
		for (int t = 0; t < length; t++) {
			if (a.charAt(t) == b.charAt(t)) i++;
		}
		return i;
	}
	
	static String toLettersUpper(String sb) {		
		if (sb == null || sb.length() == 0) return sb;
		int len = sb.length();
		char[] letters = new char[len];
		int st = 0;
		for (int i = 0; i < len; i++) {
			if (Character.isLetter(sb.charAt(i))) {
				letters[st++] = sb.charAt(i);
			}
		}
		// When every character is a letter, the whole string is upper-cased directly. Otherwise
		// non-letters are dropped first, so "a-b1c" gives "ABC".
		if (st == len) return sb.toUpperCase(Locale.ENGLISH);
		return new String(letters, 0, st).toUpperCase(Locale.ENGLISH);
	}
	
	static int phoneticMatches(StringEncoder enc, String a, String b) throws EncoderException {
		return countMatchingChars(enc.encode(a), enc.encode(b));
	}
}
