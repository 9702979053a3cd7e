/*
 * Drives the main form's List and Extract commands through Phone against zips written into root1.
 * Also checks that a file of another type is refused, and that a missing archive leaves nothing
 * behind.
 */
package com.obveren.junzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MainFormTest {
	/**
	 * Name and content pairs for Phone.zip. The name ending in '/' becomes a folder entry, and its
	 * empty content writes no bytes.
	 */
	static final String[] PHOTOS = { "photos/", "", "photos/a.txt", "first file", "photos/b.txt", "second" };

	@Test
	public void listShowsTheNamesOfTheEntries() throws Exception {
		Phone.start();
		Phone.zip("listed.zip", PHOTOS);
		MainForm form = Phone.midlet.JunzipForm;
		Phone.press(form.list, "listed.zip");
		// Listing runs on its own thread, so this polls for up to 200 × 50 ms = 10 s. It waits
		// until the two fields and the three names make 5 items.
		for (int i = 0; i < 200 && form.size() < 5; i++)
			Thread.sleep(50);
		String shown = "";
		// Starts at 2 to skip the folder and archive fields. Each name is appended with a trailing
		// newline, and the order is not fixed, hence the contains checks.
		for (int i = 2; i < form.size(); i++)
			shown += ((StringItem) form.get(i)).getText();
		assertEquals(5, form.size());
		assertTrue(shown, shown.contains("photos/\n") && shown.contains("photos/a.txt\n") && shown.contains("photos/b.txt\n"));
	}

	@Test
	public void extractWritesTheFilesBesideTheArchive() throws Exception {
		Phone.start();
		Phone.zip("extracted.zip", PHOTOS);
		Phone.press(Phone.midlet.JunzipForm.extract, "extracted.zip");
		Phone.alert("All files have been extracted succesfully");
		assertEquals("first file", Phone.read(new File(Phone.root1, "extracted/photos/a.txt")));
		assertEquals("second", Phone.read(new File(Phone.root1, "extracted/photos/b.txt")));
	}

	@Test
	public void anotherTypeIsNotSupported() throws Exception {
		Phone.start();
		Phone.write(new File(Phone.root1, "notes.txt"), "plain text");
		Phone.press(Phone.midlet.JunzipForm.extract, "notes.txt");
		// Expects this alert instead of the extraction result.
		Phone.alert("File notes.txt is not supported!");
		assertFalse(new File(Phone.root1, "notes").exists());
	}

	@Test
	public void aMissingArchiveIsOnlyReported() throws Exception {
		Phone.start();
		// Called on the test thread. Only the absence of a folder is checked, and no alert is
		// awaited.
		new FileExtractor(Phone.midlet.JunzipForm, Phone.midlet).extract("file:///root1/missing.zip", "root1", "missing.zip");
		assertFalse(new File(Phone.root1, "missing").exists());
	}
}
