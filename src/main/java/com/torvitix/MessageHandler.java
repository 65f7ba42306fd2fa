/*
 * Defines a callback that receives a message's sender name, recipient name and invocation string.
 */
package com.torvitix;

public interface MessageHandler {
       void handleMessage(String fromName, String toName, String invocation);
}
