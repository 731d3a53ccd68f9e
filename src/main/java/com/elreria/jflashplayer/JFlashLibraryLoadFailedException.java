/*
 * Checked exception signalling library load failure, with a caller-supplied or default message.
 */
package com.elreria.jflashplayer;

public class JFlashLibraryLoadFailedException extends Exception {

	public JFlashLibraryLoadFailedException(String message) {
		super(message);
	}

	public JFlashLibraryLoadFailedException() {
		super("Missing or damaged library JFlash.dll");
	}
}
