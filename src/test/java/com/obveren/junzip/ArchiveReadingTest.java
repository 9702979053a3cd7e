/*
 * Checks that tar, gz and zip archives are listed and extracted as the main form expects. Each
 * test calls Phone.start, which launches the midlet once per JVM, then writes an archive into
 * root1 and either calls FileExtractor directly or presses a form command through Phone. After
 * Extract, Phone.alert waits for the closing alert before any file is read, because the form runs
 * the work on its own thread.
 */
package com.obveren.junzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * Reads tar, gz and zip archives through FileExtractor as the main form calls it
 */
public class ArchiveReadingTest {

	/** The names of the listed entries, sorted */
	static String names(Hashtable entries) {
		// A Hashtable gives its elements in no fixed order, so the names are sorted to compare as
		// one string, such as "[docs/, docs/big.txt, docs/small.txt]".
		TreeSet names = new TreeSet();
		for (Enumeration e = entries.elements(); e.hasMoreElements();)
			names.add(((ArchiveEntry) e.nextElement()).name);
		return names.toString();
	}

	@Test
	public void tarIsListedAndExtractedAcrossItsPadding() throws Exception {
		Phone.start();
		File source = new File(Phone.root1, "src");
		// The text grows 20 characters at a time to exactly 700 bytes, more than one 512-byte tar
		// block. TarInputStream then computes padding as (512 - 700 % 512) % 512 = 324, and that
		// padding must be skipped to reach the next header.
		String big = "";
		while (big.length() < 700)
			big += "0123456789abcdefghij";
		Phone.write(new File(source, "docs/big.txt"), big);
		Phone.write(new File(source, "docs/small.txt"), "small");
		// Needs a tar program on the path. It runs inside src, so the entry names start with
		// docs/, and it writes the archive to root1/docs.tar.
		Process tar = new ProcessBuilder("tar", "cf", "../docs.tar", "docs").directory(source).start();
		assertEquals(0, tar.waitFor());

		Hashtable entries = new FileExtractor(Phone.midlet.JunzipForm, Phone.midlet)
				.listEntries("file:///root1/docs.tar", "docs.tar");
		assertEquals("[docs/, docs/big.txt, docs/small.txt]", names(entries));

		Phone.press(Phone.midlet.JunzipForm.extract, "docs.tar");
		Phone.alert("All files have been extracted succesfully");
		// The files land under a folder named after the archive without its extension, and the
		// entries keep their own docs/ prefix.
		assertEquals(big, Phone.read(new File(Phone.root1, "docs/docs/big.txt")));
		assertEquals("small", Phone.read(new File(Phone.root1, "docs/docs/small.txt")));
	}

	@Test
	public void gzHoldsOneFileNamedAfterTheArchive() throws Exception {
		Phone.start();
		GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(Phone.root1, "notes.txt.gz")));
		gz.write("packed notes".getBytes("UTF-8"));
		gz.close();

		Hashtable entries = new FileExtractor(Phone.midlet.JunzipForm, Phone.midlet)
				.listEntries("file:///root1/notes.txt.gz", "notes.txt.gz");
		// A gz archive lists a single entry, named after the archive with .gz dropped.
		assertEquals("[notes.txt]", names(entries));

		Phone.press(Phone.midlet.JunzipForm.extract, "notes.txt.gz");
		Phone.alert("All files have been extracted succesfully");
		// The file is written directly into root1, not into a folder named after the archive.
		assertEquals("packed notes", Phone.read(new File(Phone.root1, "notes.txt")));
	}

	@Test
	public void zipEntryClimbingOutIsSkipped() throws Exception {
		Phone.start();
		// The entry name "../evil.txt" would resolve out of the evil folder into root1. The test
		// expects the job to finish and the other entry to be kept.
		Phone.zip("evil.zip", new String[] { "../evil.txt", "escaped", "good.txt", "kept" });
		Phone.press(Phone.midlet.JunzipForm.extract, "evil.zip");
		Phone.alert("All files have been extracted succesfully");
		assertEquals("kept", Phone.read(new File(Phone.root1, "evil/good.txt")));
		assertFalse(new File(Phone.root1, "evil.txt").exists());
	}

	@Test
	public void aDamagedZipEntryIsNotReportedAsExtracted() throws Exception {
		Phone.start();
		byte[] data = "stored as is".getBytes("UTF-8");
		ZipEntry stored = new ZipEntry("damaged.txt");
		stored.setMethod(ZipEntry.STORED);
		stored.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		stored.setCrc(crc.getValue());
		File archive = new File(Phone.root1, "damaged.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		zip.putNextEntry(stored);
		zip.write(data);
		zip.close();
		byte[] bytes = Files.readAllBytes(archive.toPath());
		// ISO-8859-1 maps each byte to one character, so the string index is the byte offset. A
		// stored entry keeps its text as is, so changing one letter makes the data no longer match
		// the CRC.
		bytes[new String(bytes, "ISO-8859-1").indexOf("stored as is")] = 'S';
		Files.write(archive.toPath(), bytes);

		new FileExtractor(Phone.midlet.JunzipForm, Phone.midlet).extract("file:///root1/damaged.zip", "root1", "damaged.zip");
		// The extract call ran on this thread. Settle waits until the event thread has shown the
		// screens requested so far, so the current screen is the final alert.
		Phone.settle();
		String shown = ((Alert) Phone.display.getCurrent()).getString();
		assertTrue(shown, shown.startsWith("Could not open Stream: damaged.txt"));
	}
}
