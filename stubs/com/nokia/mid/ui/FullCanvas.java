package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a MIDP 2.0 Canvas
 * that puts itself in full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
	/**
	 * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
