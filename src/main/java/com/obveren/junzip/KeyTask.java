package com.obveren.junzip;

/**
 * Hands a key code from the splash canvas's key event on to its game action handler
 */
public final class KeyTask implements Runnable {
	private SplashCanvas canvas;
	private int keyCode;

	public KeyTask(SplashCanvas canvas, int keyCode) {
		this.canvas = canvas;
		this.keyCode = keyCode;
	}

	public final void run() {
		canvas.handleGameAction(keyCode);
	}
}
