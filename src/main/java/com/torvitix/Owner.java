/*
 * One method; NetworkThread implements it with the meeting screen's encoder.
 */
package com.torvitix;

/**
 * Gives the player that carries a meeting's media.
 */
public interface Owner {
	public Player getPlayer();
}
