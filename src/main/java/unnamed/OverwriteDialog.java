package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Asks a question with a list of options and waits for the user's pick
 */
public class OverwriteDialog implements CommandListener {
	/** The screen that asks, with the options and the default one selected */
	public List screen;
	private Displayable back;
	private MIDlet midlet;
	private int choice = -1;

	/** The image is not shown: the callers pass null */
	public OverwriteDialog(String title, String[] options, Image image, Displayable back,
			MIDlet midlet, int defaultOption) {
		this.back = back;
		this.midlet = midlet;
		screen = new List(title, Choice.IMPLICIT, options, null);
		screen.setSelectedIndex(defaultOption, true);
		screen.setCommandListener(this);
	}

	/**
	 * Shows the screen, waits until an option is picked, shows back again and returns the
	 * index of the option. Must not run on the thread that delivers commands.
	 */
	public synchronized int getChoice() {
		Display.getDisplay(midlet).setCurrent(screen);
		while (choice < 0) {
			try {
				wait();
			} catch (InterruptedException ex) {
				System.out.println("Thread exception");
			}
		}
		Display.getDisplay(midlet).setCurrent(back);
		return choice;
	}

	public synchronized void commandAction(Command c, Displayable d) {
		choice = screen.getSelectedIndex();
		notifyAll();
	}
}
