/*
 * Passes the text to MeetingAccessInfo.hashPassword and rethrows any exception it raises as an
 * unchecked IllegalStateException.
 */
package com.torvitix;

import com.torvitix.meetings.MeetingAccessInfo;

/**
 * Hashes the credentials sent at login, as meeting passwords are hashed.
 */
public class Hasher {
	public static String hash(String text) {
		try {
			return MeetingAccessInfo.hashPassword(text);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
