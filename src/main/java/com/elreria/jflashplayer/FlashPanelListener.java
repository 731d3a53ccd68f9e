/*
 * Callback for receiving a command string together with its argument string.
 */
package com.elreria.jflashplayer;

public interface FlashPanelListener {

	public abstract void FSCommand(String command, String args);
}
