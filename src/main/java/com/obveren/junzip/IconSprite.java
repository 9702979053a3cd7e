package com.obveren.junzip;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animated sprite with frames of 48*48 pixels
 */
public final class IconSprite extends Sprite {

	/** Creates a new animated icon sprite */
	public IconSprite(Image image, int w, int h) {
		// The frame size is always 48*48
		super(image, 48, 48);

	}

}
