/*
 * MIDlet entry point: startApp shows a MainForm, then puts the animated splash in front of it, and
 * the splash's key handling switches to the form in the public JunzipForm field.
 */
package com.obveren.junzip;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Junzip extends MIDlet implements CommandListener {

	private Display display = null;
	private SplashCanvas splash;
	public MainForm JunzipForm = null;

	public Junzip() {
		display = Display.getDisplay(this);
	}

	public void startApp() {
	        // JunzipForm is reassigned before the splash starts, so the second MainForm is the one
	        // the splash switches to.
	        JunzipForm = new MainForm(this);
	        display.setCurrent(JunzipForm);
	        // Initialize the animation and display
	        // it
	        JunzipForm = new MainForm(this);
	        splash = new SplashCanvas(this);
	        display.setCurrent(splash);
	        splash.startAnimation();

	}

	    
public void pauseApp(){}
public void destroyApp(boolean unconditional)
    {}
    

    public void commandAction(Command c, Displayable s) {
    
    }

	

}
