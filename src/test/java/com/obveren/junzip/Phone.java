package com.obveren.junzip;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Junzip once per test JVM in the headless emulator and drives it as a user would.
 */
final class Phone {
	static Junzip midlet;
	static DisplayAccess display;
	/** file:///root1/ */
	static File root1;
	/** The screen shown after the start, and the one shown after a key on it */
	static Displayable afterStart, afterKey;

	static synchronized void start() throws Exception {
		if (midlet != null)
			return;
		File home = File.createTempFile("junzip", "home");
		home.delete();
		root1 = new File(home, ".microemulator/filesystem/root1");
		root1.mkdirs();
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", home.getPath());
		Headless.main(new String[] { "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.obveren.junzip.Junzip" });
		midlet = (Junzip) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		afterStart = waitFor(SplashCanvas.class);
		display.keyPressed('5');
		afterKey = waitFor(MainForm.class);
	}

	/** Polls for a screen of the given class, for at most ten seconds */
	static Displayable waitFor(Class type) throws InterruptedException {
		return waitFor(type, null);
	}

	/** Polls for a screen of the given class, an alert with the given text if text is not null */
	static Displayable waitFor(Class type, String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable current = display.getCurrent();
			if (type.isInstance(current) && (text == null || text.equals(((Alert) current).getString())))
				return current;
			Thread.sleep(50);
		}
		Displayable current = display.getCurrent();
		fail("no " + type.getName() + " " + text + " shown, but " + current
				+ (current instanceof Alert ? " " + ((Alert) current).getString() : ""));
		return null;
	}

	/** Waits until the screens asked for so far are shown: the event thread runs them in order */
	static void settle() throws InterruptedException {
		final Object shown = new Object();
		synchronized (shown) {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					synchronized (shown) {
						shown.notify();
					}
				}
			});
			shown.wait(10000);
		}
	}

	/** Sets the form's fields to root1 and the archive, and presses the command */
	static void press(Command command, String archive) throws Exception {
		start();
		MainForm form = midlet.JunzipForm;
		display.setCurrent(form);
		waitFor(MainForm.class);
		form.folder.setString("root1");
		form.name.setString(archive);
		display.commandAction(command, form);
	}

	/** Waits for the alert with the given text, the one that closes the job */
	static void alert(String text) throws Exception {
		waitFor(Alert.class, text);
	}

	/** Waits for the overwrite question and picks an option on it */
	static String answer(int option) throws Exception {
		List question = (List) waitFor(List.class);
		question.setSelectedIndex(option, true);
		display.commandAction(List.SELECT_COMMAND, question);
		return question.getTitle();
	}

	/** Writes a zip into root1 with the given names and contents, a name ending in '/' a folder */
	static void zip(String archive, String[] namesAndContents) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root1, archive)));
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndContents[i]));
			zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
		}
		zip.close();
	}

	static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
