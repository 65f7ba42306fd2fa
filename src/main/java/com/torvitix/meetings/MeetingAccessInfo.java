/*
 * Turns a link fragment into meeting IDs and a password into a SHA-1 hex string. decodeGuid yields
 * the GUID that meetingIdFromGuid splits on hyphens, expecting exactly five groups.
 */
package com.torvitix.meetings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reads meeting links and hashes meeting passwords. A link's fragment carries a
 * GUID whose first group is the meeting ID and whose last group is the advanced
 * meeting ID, both in hexadecimal.
 */
public class MeetingAccessInfo {
	public static String decodeGuid(String fragment) {
		try {
			// A malformed escape makes URLDecoder throw, and the raw trimmed fragment is used
			// instead.
			return URLDecoder.decode(fragment, "UTF-8").trim();
		} catch (Exception e) {
			return fragment.trim();
		}
	}

	/** The meeting ID (or with advanced, the advanced meeting ID) in the GUID, or 0. */
	public static int meetingIdFromGuid(String guid, boolean advanced) {
		String[] groups = guid.split("-");
		if (groups.length != 5) return 0;
		try {
			// A group is parsed as a long and narrowed to int, so "0000002a" gives 42 and a group
			// wider than 32 bits keeps only its low 32 bits.
			return (int) Long.parseLong(groups[advanced ? 4 : 0], 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** SHA-1 of the password's UTF-8 bytes, in lowercase hexadecimal. */
	public static String hashPassword(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"))) {
			// %02x keeps leading zeros and prints negative bytes as unsigned, so the 20-byte
			// digest gives 40 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
