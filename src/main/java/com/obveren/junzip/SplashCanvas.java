package com.obveren.junzip;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

/**
 * Splash canvas that displays an animated archive icon until a key is pressed
 */

public final class SplashCanvas extends GameCanvas implements Runnable,
		CommandListener {
	private Junzip midlet;
	private Display display;

	/** Flag indicating whether the animation is running */
	private volatile boolean running = false;
	/** Canvas width in pixels */
	private int width;
	/** Canvas height in pixels */
	private int height;
	/** Smaller font for the instructions */
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
	/** Larger font for the title */
	private Font titleFont;
	/** Animated icon sprite */
	private IconSprite icon;
	/** Layer manager:
	 * handles all updating of the canvas graphics
	 */
	private LayerManager layers;

	/**
	 * Creates a new splash screen
	 */
	public SplashCanvas(Junzip midlet) {
		// Passing false keeps key events flowing to keyPressed, which is how the splash is
		// dismissed.
		super(false);
		this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
		// requires midlet as param
		this.midlet = midlet;
		// get dimensions of display
		this.width = getWidth();
		this.height = getHeight();
		// Read sprite image
		try {
			Image sprite = Image.createImage("/res/archive-48.png");
			// Create the animated icon with the PNG
			this.icon = new IconSprite(sprite, 48, 48);
			// Use the centre of the 48*48 frame as reference pixel
			icon.defineReferencePixel(24, 24);
			// Place the icon horizontally centred, a third down the screen
			icon.setRefPixelPosition(getWidth() / 2, getHeight() / 3);
			// Initialize the layer manager with the sprite
			layers = new LayerManager();

			layers.append(icon);
		} // catch any errors
		catch (Exception e) {

			// On this path icon and layers stay null, and the splash shows no icon.
			System.out.println("Unable to read PNG image");
		}
	}

	/**
	 * Starts the animation
	 */
	public final void startAnimation() {
		// Set animation running
		this.running = true;
		// Create a thread and start it
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Runs the animation
	 */
	public final void run() {
		// Grab the graphics object for the display
		Graphics g = getGraphics();
		// handleGameAction dereferences display, and this is the only place it is assigned, so it
		// is set only once this thread runs.
		this.display = Display.getDisplay(this.midlet);
		// Loop while flag is set
		while (this.running) {

			// Clear the previous frame
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.width, this.height);
			g.setColor(0x000000);
			// Draw the title
			g.setFont(this.titleFont);
			// The title's top sits one font height plus 24 px (half the 48 px icon) above the icon
			// centre, so the title ends at the icon's top edge. For example, on a 320 px screen y
			// = 106 - 24 - fontHeight.
			g.drawString("JUNZIP",
			 this.width / 2,
			 this.height / 3 - 24 - this.titleFont.getHeight(),
			 Graphics.TOP | Graphics.HCENTER);
			// Draw the message asking the user for key input
			g.setFont(this.smallFont);
			// Instruction lines sit at 70% and 80% of the height, e.g. 224 and 256 on a 320 px
			// screen.
			g.drawString("Press any key", this.width / 2,
					this.height * 7 / 10,
					   Graphics.TOP | Graphics.HCENTER);
			g.drawString("to continue", this.width / 2,
					this.height * 8 / 10,
					Graphics.TOP | Graphics.HCENTER);
			// Skipped when the image could not be read
			if (this.layers != null) {
				// Move the icon to the next frame
				this.icon.nextFrame();
				// Draw the animation on the graphics object
				this.layers.paint(g, 0, 0);
			}
			// Flush the graphics object to display the
			// images
			flushGraphics();
			// Let the thread sleep for 500 ms before
			// continuing
			try {
				// The icon advances two frames per second. After running is cleared, the loop ends
				// within this delay.
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				System.out.println("Thread exception");
			}
		}
	}

	/**
	 * Every key, FIRE or not, shows the main form and stops the animation. Only the returned
	 * string differs.
	 */
	protected final String handleGameAction(int keyCode) {
		switch (getGameAction(keyCode)) {
		case GameCanvas.FIRE: {
			this.display.setCurrent(midlet.JunzipForm);
			// Flag animation for finish
			this.running = false;
			return "Fire...";
		}
		
			default:
				this.display.setCurrent(midlet.JunzipForm);
				// Flag animation for finish
				this.running = false;
			break;
		}
		return "Other...";
	}

	/**
	 * Handles key pressed event
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected final void keyPressed(int keyCode) {
		// Start a key task and pass it the key code
		Thread task = new Thread(new KeyTask(this, keyCode));

		// keyPressed only starts a thread and returns, so the key event callback never waits on
		// the key task.
		task.setPriority(Thread.MAX_PRIORITY);
		task.start();

	}

	/**
	 * Handles all canvas commands
	 * 
	 * @param c
	 *            a Command
	 * @param d
	 *            a Displayable
	 */
public final void commandAction(Command c, Displayable d) {	}
}
