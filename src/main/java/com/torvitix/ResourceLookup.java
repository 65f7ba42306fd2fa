/*
 * Adds nothing but a constructor that passes the application to PrivateChatManager.
 */
package com.torvitix;

/** The private-chat manager under the name most callers use for its string decoder. */
public class ResourceLookup extends PrivateChatManager {
	public ResourceLookup(TorviTix appcon) {
		super(appcon);
	}
}
