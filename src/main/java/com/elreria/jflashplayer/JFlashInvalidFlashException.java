/*
 * Checked exception with a fixed message about an unavailable Flash version.
 */
package com.elreria.jflashplayer;

public class JFlashInvalidFlashException extends Exception {

	public JFlashInvalidFlashException() {
		super("Required Flash version not available");
	}
}
