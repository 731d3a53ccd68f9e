package com.elreria.jflashplayer;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Rectangle;

final class FlashCanvas extends Canvas {

	FlashPanel panel;
	int handle = -1;
	int state = -1;
	boolean trusted = true;
	public static int instances;
	boolean ready = false;
	String movie = "";
	int windowHandle = 0;

	public FlashCanvas(String movie, FlashPanel panel,
			int handle, boolean trusted) {

		this.movie = movie;
		this.panel = panel;
		this.handle = handle;
		this.trusted = trusted;
	}

	protected final void finalize() throws Throwable {
		super.finalize();
	}

	private int resolveHandle() {
		String javaHome = System.getProperties().getProperty("java.home");
		// The native lookup gets the jawt.dll path under the running JRE, built with Windows
		// separators.
		return FlashPanel.getHWND(this, javaHome + "\\bin\\jawt.dll");
	}

	/**
	 * @see java.awt.Component#addNotify()
	 */
	public final void addNotify() {
		super.addNotify();
		// The native control needs a peer window, so it is created only after super.addNotify.
		initControl();
	}

	public final synchronized void removeNotify() {
		try {
			// Release errors are swallowed so the AWT peer is still removed.
			panel.releaseControl();
		} catch (Exception e) {
		}
		// The control is gone, so later resizes change only the AWT size.
		windowHandle = 0;
		super.removeNotify();
	}

	private void initControl() {
		if (ready) {
			return;
		}

		windowHandle = resolveHandle();
		// A handle of zero or less leaves ready false, so a later addNotify retries.
		if (windowHandle > 0) {
			state = FlashPanel.initialize(windowHandle, movie,
					handle, trusted);
			// Wait until the panel signals that initialization is done
			try {
				synchronized (panel.initLock) {
					panel.initLock.wait();
				}
			} catch (Exception e) {
			}
			// Poll the native side until it reports it is ready
			try {
				int counter = 0;
				// Polls at most 21 times at 50 ms, about one second, then marks ready
				// regardless.
				while (!FlashPanel.isMessWaitJNI(handle) && (counter <= 20)) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
					counter++;
				}
				Thread.yield();
			} catch (Exception e) {
			}
			ready = true;
		}

	}

	public final void setSize(int width, int height) {
		super.setSize(width, height);
		// Until the native control exists the handle is 0, so only the AWT size changes.
		if (windowHandle != 0)
			FlashPanel.resizeControl(windowHandle, width, height);
	}

	public final void setSize(Dimension d) {
		super.setSize(d);
		if (windowHandle != 0)
			FlashPanel.resizeControl(windowHandle, d.width, d.height);
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (windowHandle != 0)
			FlashPanel.resizeControl(windowHandle, width, height);
	}

	public final void setBounds(Rectangle r) {
		super.setBounds(r);
		if (windowHandle != 0)
			FlashPanel.resizeControl(windowHandle, r.width, r.height);
	}

}
