/*
 * Defines a callback that receives a boolean status together with a message string.
 */
package com.torvitix;

public interface StatusListener {
       void onStatus(boolean status, String message);
}
