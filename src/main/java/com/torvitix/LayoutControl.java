/*
 * Holds the grid size in two static fields; reset returns both to 0 through the synchronized
 * setter.
 */
package com.torvitix;

/**
 * The video grid layout set by the remote command server.
 */
public final class LayoutControl {
	public static int columns = 0;
	public static int rows = 0;

	public static synchronized void setLayout(int col, int row) {
		columns = col;
		rows = row;
	}

	public static synchronized void reset() {
		setLayout(0, 0);
	}
}
