/*
 * Extracts over files that already exist. Phone.answer picks an option on the List the question
 * shows and returns its title. Option 0 keeps the file, and option 2 overwrites every file after
 * the single question.
 */
package com.obveren.junzip;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Extracting again asks before a file that exists is written
 */
public class OverwriteTest {

	@Test
	public void noKeepsTheExistingFile() throws Exception {
		Phone.start();
		Phone.zip("again.zip", new String[] { "a.txt", "from the archive" });
		File existing = new File(Phone.root1, "again/a.txt");
		Phone.write(existing, "changed by the user");
		Phone.press(Phone.midlet.JunzipForm.extract, "again.zip");
		assertEquals("Overwrite a.txt?", Phone.answer(0));
		// Declining the only entry leaves nothing extracted, so this alert closes the job.
		Phone.alert("No files have been extracted");
		assertEquals("changed by the user", Phone.read(existing));
	}

	@Test
	public void allOverwritesEveryFileAfterOneQuestion() throws Exception {
		Phone.start();
		File source = new File(Phone.root1, "both");
		Phone.write(new File(source, "one.txt"), "1");
		Phone.write(new File(source, "two.txt"), "2");
		// Run inside both, so the entries have no folder prefix and land back in root1/both, the
		// folder they came from.
		Process tar = new ProcessBuilder("tar", "cf", "../both.tar", "one.txt", "two.txt").directory(source).start();
		assertEquals(0, tar.waitFor());
		// Rewritten after archiving, so both targets exist with contents the archive will replace.
		Phone.write(new File(source, "one.txt"), "old one");
		Phone.write(new File(source, "two.txt"), "old two");
		Phone.press(Phone.midlet.JunzipForm.extract, "both.tar");
		assertEquals("Overwrite one.txt?", Phone.answer(2));
		// No second question is expected for two.txt: the next screen waited for is the closing
		// alert.
		Phone.alert("All files have been extracted succesfully");
		assertEquals("1", Phone.read(new File(source, "one.txt")));
		assertEquals("2", Phone.read(new File(source, "two.txt")));
	}
}
