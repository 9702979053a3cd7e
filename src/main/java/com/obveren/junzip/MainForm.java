package com.obveren.junzip;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Main form: takes a folder and an archive name, then lists or extracts the archive
 */
public class MainForm extends Form implements CommandListener {
	private Junzip midlet;
	TextField folder = new TextField("Folder", "root1", 256, TextField.ANY);
	TextField name = new TextField("Archive", "", 256, TextField.ANY);
	Command list = new Command("List", Command.SCREEN, 1);
	Command extract = new Command("Extract", Command.SCREEN, 2);

	public MainForm(Junzip midlet) {
		super("Junzip");
		this.midlet = midlet;
		append(folder);
		append(name);
		addCommand(list);
		addCommand(extract);
		setCommandListener(this);
	}

	public void commandAction(final Command c, Displayable d) {
		// The overwrite prompt waits for an answer that this thread delivers, so the work runs on
		// its own thread.
		new Thread(new Runnable() {
			public void run() {
				String url = "file:///" + folder.getString() + "/" + name.getString();
				if (c == list) {
					Hashtable entries = new FileExtractor(MainForm.this, midlet).listEntries(url, name.getString());
					if (entries == null)
						return;
					// keep the two fields, drop the names of an earlier listing
					while (size() > 2)
						delete(2);
					for (Enumeration e = entries.elements(); e.hasMoreElements();)
						append(((ArchiveEntry) e.nextElement()).name + "\n");
				} else {
					new FileExtractor(MainForm.this, midlet).extract(url, folder.getString(), name.getString());
				}
			}
		}).start();
	}
}
