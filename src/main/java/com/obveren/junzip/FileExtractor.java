/*
 * Opens an archive from a file URL through the Generic Connection Framework and either lists its
 * entries or writes them to the device's file system. extract and listEntries choose a format from
 * the lower-cased ending of the path (zip or jar, gz, tar) and hand the open stream to the
 * matching reader. The extract helpers ask before replacing existing files, and the zip and tar
 * helpers skip entries whose path climbs out, as judged by staysInside. Progress goes to standard
 * output and outcomes reach the user through showAlert, which needs the MIDlet given to the
 * two-argument constructor; checked I/O failures leave the public methods through
 * rethrowUnchecked.
 */
package com.obveren.junzip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ArchiveItem;
import unnamed.GzipInputStream;
import unnamed.OverwriteDialog;
import unnamed.TarEntry;
import unnamed.TarInputStream;
import unnamed.ZipInputStream;

public class FileExtractor {

	/**
	 * Source of the Display for every alert; the no-argument constructor leaves it null.
	 */
	private MIDlet midlet;
	private Displayable displayable;
 FileExtractor(Displayable d, MIDlet m){
	 this.displayable=d;
	 this.midlet=m;
 }
public final int extract(String sourceFilePath, String destinDir, String selFile) {
		try {
			InputStream ins = null;
			FileConnection source = null;
			try {
				source = (FileConnection) Connector.open(sourceFilePath);
				ins = source.openInputStream();
				// the stream keeps the connection open until the stream itself is closed
				source.close();
			} catch (Exception ex) {
				System.out.println("Could not open url: "+sourceFilePath+" Exception: "+ex.getMessage());
				showAlert("Could not open url: "+sourceFilePath+" Exception: "+ex.getMessage(),midlet);	
				if (source != null)source.close();
				return 0;
			}
			
			// The test is on trailing letters, not on a dotted extension: 'a.tgz' ends in gz and
			// takes the gzip branch.
			if(sourceFilePath.toLowerCase().endsWith("zip")||sourceFilePath.toLowerCase().endsWith("jar")){
				return extractZip(sourceFilePath, destinDir,selFile,ins);
			}else if(sourceFilePath.toLowerCase().endsWith("gz")){
				return extractGzip(sourceFilePath, destinDir, selFile, ins);
			}else if(sourceFilePath.toLowerCase().endsWith("tar")){
				return extractTar(sourceFilePath, selFile, ins);
			}else{
				
				showAlert("File "+selFile+" is not supported!",midlet);
				if (ins != null)ins.close();
				if (source != null)source.close();
				return 0;
			}

			
			
		} catch (Throwable t) {
			// pass I/O exceptions on without declaring them
			throw rethrowUnchecked(t);
		}
	}
/**
 * Maps each entry to an ArchiveEntry carrying its name and the flag 'dir' or 'file'. Zip and tar
 * tables are keyed by the entry objects, the gzip table by the one derived file name. A reader
 * failure alerts and returns null; an unsupported name or an archive with no entries returns the
 * empty table, and for an unsupported name the 'No files in archive' alert follows the first one.
 */
public final Hashtable listEntries(String sourceFilePath, String selFile) {
	try {
		Hashtable entries = new Hashtable();
		FileConnection source = null;
		InputStream ins = null;
		// The finally below closes the stream and the connection on every exit, including the
		// return null paths in the inner catches.
		try {
			source = (FileConnection) Connector.open(sourceFilePath);
			ins = source.openInputStream();
			// Strips the last extension, e.g. 'notes.txt.gz' gives 'notes.txt'. A name without a
			// '.' makes lastIndexOf return -1, so substring throws before any reader runs and the
			// outer catch passes it on.
			String srcFile=selFile.substring(0,selFile.toLowerCase().lastIndexOf('.'));
			if(sourceFilePath.toLowerCase().endsWith("zip")||sourceFilePath.toLowerCase().endsWith("jar")){
				System.out.println("Found zip file...");
				try {
					ZipInputStream zis = new ZipInputStream(ins);
					ArchiveItem entry = null;
					while (null != (entry = zis.getNextEntry())) {
						if (entry.isDirectory()) {
							entries.put(entry, new ArchiveEntry(this, "dir", entry.getName()));
						} else {
							entries.put(entry, new ArchiveEntry(this, "file", entry.getName()));
						}
					}
					zis.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					showAlert("Could not list files: " + ex.getMessage(),midlet);
					return null;
				}
			}else if(sourceFilePath.toLowerCase().endsWith("gz")){
				System.out.println("Found gzip file...");
				try {
					GzipInputStream gis = new GzipInputStream(ins);
					// a gzip archive holds a single file named after the archive
					entries.put(srcFile, new ArchiveEntry(this, "file", srcFile));
					gis.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					showAlert("Could not list files: " + ex.getMessage(),midlet);
					return null;
				}
			}else if(sourceFilePath.toLowerCase().endsWith("tar")){
				System.out.println("Reading tar file...");
				try {
					TarInputStream tis = new TarInputStream(ins);
					TarEntry entry = null;
					while (null != (entry = (TarEntry) tis.getNextEntry())) {
						if (entry.isDirectory()) {
							entries.put(entry, new ArchiveEntry(this, "dir", entry.getName()));
						} else {
							entries.put(entry, new ArchiveEntry(this, "file", entry.getName()));
						}
					}
					tis.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					showAlert("Could not list files: " + ex.getMessage(),midlet);
					return null;
				}
			}else{
				showAlert("File "+selFile+" is not supported!",midlet);
			}
		} finally {
			// close open resources
			if (ins != null)ins.close();
			if (source != null)source.close();
		}
		if (entries.isEmpty()) {
			showAlert("No files in archive", midlet);
		}
		return entries;
	} catch (Throwable t) {
		// pass I/O exceptions on without declaring them
		throw rethrowUnchecked(t);
	}
}
private int extractZip(String sourceFilePath,  String destinDir, String selFile, InputStream ins) throws IOException {
	
	String extractedFiles="";
	boolean overwriteAll=false;
	boolean failed=false;
	byte[] buffer;
	System.out.println("Found zip file...");
	String destDir=sourceFilePath.substring(0,sourceFilePath.toLowerCase().lastIndexOf('.'));
	selFile.substring(0,selFile.toLowerCase().lastIndexOf('.'));
	// Marking destinDir writable is best effort: a failure alerts, but extraction continues.
	try {
		
		System.out.println("Setting writable: file:///" + destinDir);
		FileConnection dirn = (FileConnection) Connector.open(
			"file:///" + destinDir, Connector.READ_WRITE);
		dirn.setWritable(true);
		dirn.close();
	} catch (Exception ex) {
		System.out.println("Could not set writable: file:///" + destinDir+" Exception: "+ex.getMessage());
		showAlert("Could not set writable: file:///" + destinDir+" Exception: "+ex.getMessage(),midlet);
	}
	// Errors are caught as well as Exceptions, so a failure while creating the folder only alerts
	// and the entry loop below still runs.
	try {
		FileConnection currDir=null;
		
		currDir = (FileConnection) Connector.open(destDir, Connector.READ_WRITE);
		if(!currDir.exists()){
			System.out.println("Creating curr dir: " + destDir);
			currDir.mkdir();
		}
		System.out.println("Setting writable: " + destDir);
		currDir.setWritable(true);
		currDir.close();
	} catch (Error err) {
		System.out.println("Could not test/create curr dir: " + destDir+" Error: "+err.getMessage());
		showAlert("Could not test/create curr dir: " + destDir+" Error: "+err.getMessage(),midlet);	
	} catch (Exception ex) {
		System.out.println("Could not test/create curr dir: " + destDir+" : "+ex.getMessage());
		showAlert("Could not test/create curr dir: " + destDir+" : "+ex.getMessage(),midlet);	
	} 
		
	// create new ZipInputStream instance
			ZipInputStream zis = new ZipInputStream(ins);
			ArchiveItem entry = null;

			// process archive entries one after another
			while (null != (entry = zis.getNextEntry())) {
				String dirn=null;
				// Entries whose path climbs above destDir, such as '../x', are logged and skipped
				// before any connection is opened.
				if (!staysInside(entry.toString())) {
					System.out.println("Skipping entry outside " + destDir + ": " + entry);
					continue;
				}
				// process directory
				if (entry.isDirectory()) {
					try {
						// dirn is assigned inside the argument, before open runs, so the catch
						// messages can name the path even when open itself throws.
						FileConnection dirFile = (FileConnection) Connector.open(dirn=destDir+"/"+entry, Connector.READ_WRITE);
						if(!dirFile.exists()){
							System.out.println("Creating dir: " + dirn);
							dirFile.mkdir();
						}
						System.out.println("Setting writable: " + dirn);
						dirFile.setWritable(true);
						dirFile.close();
					} catch (Error err) {
						System.out.println("Could not create dir: " + dirn+" Error: "+err.getMessage());
						showAlert("Could not create dir: " + dirn+" Error: "+err.getMessage(),midlet);
					} catch (Exception ex) {
						System.out.println("Could not create dir: " + dirn+" : "+ex.getMessage());
						showAlert("Could not create dir: " + dirn+" : "+ex.getMessage(),midlet);
					}
				}
				// process file
				else {
					OutputStream outs = null;
					FileConnection newFile = null;
					buffer = new byte[2048];
					int readBytes = 0;
					String entryName=entry.toString();
					// process one entry
					try {
						System.out.println("Extracting: "+destDir+"/"+entry);
						System.out.println("Extracting File: "
							+ destDir+"/"+entry);
						newFile = (FileConnection) Connector.open(destDir+"/"+entry, Connector.READ_WRITE);
					} catch (Exception ex) {
						System.out.println("Could not open fileconn: " + entry+" : "+ex.getMessage());
						showAlert("Could not open fileconn: " + entry+" : "+ex.getMessage(),midlet);
						continue;
					}
					// Choices follow options by index: 0 'No' skips this entry, 1 'Yes' replaces
					// only this file, and 2 'All' also sets overwriteAll, so later existing files
					// are replaced without asking.
					if (newFile.exists() && !overwriteAll) {
						String[] options = new String[] { "No", "Yes", "All" };
						String overQuery = "Overwrite "+entryName+"?";
						OverwriteDialog ovDiag = new OverwriteDialog(overQuery,
								options, null, this.displayable,this.midlet,
								0);
						Display.getDisplay(midlet).setCurrent(ovDiag.screen);
						int overwrite = ovDiag.getChoice();
						// "No" skips this entry
						if (overwrite == 0) {
							newFile.close();
							continue;
						} else if (overwrite == 2) {
							overwriteAll = true;
						}
					}
					// Creates a missing file, then truncates it to zero bytes so a shorter entry
					// leaves none of the old contents behind; a failure here only alerts, and
					// writing is still attempted.
					try {
						if (!newFile.exists())
							newFile.create();
						newFile.setWritable(true);
						newFile.truncate(0);
					} catch (Exception ex) {
						System.out.println("Could not test file: " + entry+" : "+ex.getMessage());
						showAlert("Could not open file: " + entry+" : "+ex.getMessage(),midlet);
					}
					try {
						// open output stream to the file
						outs = newFile.openOutputStream();
						// Copies in chunks of up to 2048 bytes until read returns -1.
						while (-1 != (readBytes = zis.read(buffer, 0,
								buffer.length)))
							// write the entry contents to the file
							outs.write(buffer, 0, readBytes);
					} catch (Exception ex) {
						System.out.println("Could not open Stream: " + entry+" : "+ex.getMessage());
						showAlert("Could not open Stream: " + entry+" : "+ex.getMessage(),midlet);
						failed = true;
					}
					// close resources
					try {
						
						newFile.close();
						outs.close();
					} catch (Error err) {
						System.out.println("Could not close file: " + entry+" Error: "+err.getMessage());
						showAlert("Could not close file: " + entry+" Error: "+err.getMessage(),midlet);
					} catch (Exception ex) {
						System.out.println("Could not close file: " + entry+" : "+ex.getMessage());
						showAlert("Could not close file: " + entry+" : "+ex.getMessage(),midlet);
					} 
					
					// extractedFiles only marks that at least one file entry reached this point;
					// its text is never shown.
					extractedFiles += "\n" + entry;
				}
			}
			// close open resources
			zis.close();
			// an entry that could not be written leaves its alert on the screen
			if (failed)
				return 0;
			
			

			if (!extractedFiles.equals("")) {
				showAlert("All files have been extracted succesfully", midlet);
			} else {
				showAlert("No files have been extracted", midlet);
			}
			return 0;
			
	
}
private int extractGzip(String sourceFilePath, String destinDir, String selFile, InputStream ins){
	String extractedFiles="";
	byte[] buffer;
	OutputStream outs = null;
	sourceFilePath.substring(0,sourceFilePath.toLowerCase().lastIndexOf('.'));
	String srcFile=selFile.substring(0,selFile.toLowerCase().lastIndexOf('.'));
	System.out.println("Found zip file...");
	try {
		
	// create new GZipInputStream instance
		GzipInputStream gis = new GzipInputStream(ins);
		System.out.println("Extracting: "+"file:///"+destinDir+"/"+srcFile);
		FileConnection newFile = null;
					// process one entry
						buffer = new byte[2048];
						int readBytes = 0;
						
						System.out.println("Extracting File: "
							+ "file:///"+destinDir+"/"+srcFile);
						newFile = (FileConnection) Connector.open("file:///"+destinDir+"/"+srcFile, Connector.READ_WRITE);
						if (newFile.exists()) {
						
						String[] options = new String[] { "No", "Yes" };
						String overQuery = "Overwrite "+srcFile+"?";
						OverwriteDialog ovDiag = new OverwriteDialog(overQuery,
								options, null, this.displayable,this.midlet,
								0);
						// Choice 0 ends the method; any other choice keeps the existing file,
						// which is truncated below without the create and setWritable calls of the
						// else branch.
						int overwrite = ovDiag.getChoice();
						if (overwrite == 0) {
							// "No": leave the existing file alone
							newFile.close();
							gis.close();
							return 0;
						}
						          				
					} else {
						
						
							if (!newFile.exists())
								newFile.create();
							newFile.setWritable(true);
						
					}
					
						// open output stream to the file
						newFile.truncate(0);
						outs = newFile.openOutputStream();
						newFile.close();
						while (-1 != (readBytes = gis.read(buffer, 0,
								buffer.length)))
							// write the decompressed contents to the file
							outs.write(buffer, 0, readBytes);
					
						outs.close();
						extractedFiles +="\n"+srcFile;
						gis.close();
						
						
		
	} catch (Exception ex) {
		ex.printStackTrace();
		
		showAlert("Could not extract file: " + srcFile+" : "+ex.getMessage(),midlet);
		return 0;
	}	  
	    
					
						if (!extractedFiles.equals("")) {
							showAlert("All files have been extracted succesfully", midlet);
						} else {
							showAlert("No files have been extracted", midlet);
						}
						return 0;
	 
	
}

 /**
  * Extracts into the folder named after the archive minus its extension, as extractZip does. Here
  * that folder is opened and created outside the try, so an IOException there leaves the method.
  * Inside the try a directory failure only prints, while any other exception aborts the remaining
  * entries with one alert and no summary.
  */
 private int extractTar(String sourceFilePath, String selFile, InputStream ins) throws IOException {
	 String destDir =sourceFilePath.substring(0,sourceFilePath.toLowerCase().lastIndexOf('.'));
	 selFile.substring(0,selFile.toLowerCase().lastIndexOf('.'));
     String extractedFiles="";
	 boolean overwriteAll=false;
	 byte[] buffer;
	 OutputStream outs = null;
	 System.out.println("Found tar file...");
	 FileConnection dirFile = (FileConnection) Connector.open(destDir, Connector.READ_WRITE);
		if(!dirFile.exists()){
			System.out.println("Creating curr dir: " + destDir);
			dirFile.mkdir();
		}
		dirFile.setWritable(true);
		dirFile.close();

	 try {
		 // create new TarInputStream instance
			TarInputStream tis = new TarInputStream(ins);
			TarEntry entry = null;
  // process archive entries one after another
			while (null != (entry = (TarEntry) tis.getNextEntry())) {
				if (!staysInside(entry.getName())) {
					System.out.println("Skipping entry outside " + destDir + ": " + entry.getName());
					continue;
				}
				// process directory
				if (entry.isDirectory()) {
					FileConnection dirFileN;
					try {
						dirFileN = (FileConnection) Connector.open(destDir+"/"+entry.getName(), Connector.READ_WRITE);
						if(!dirFileN.exists()){
							System.out.println("Creating dir: " + destDir+"/"+entry.getName());
							dirFileN.mkdir();
						}
						dirFileN.setWritable(true);
						dirFileN.close();
					} catch (Exception ex) {
						
					System.out.println("Could not create directory: " + ex.getMessage());
					}
					}
				 
				// process file
				else {
					System.out.println("Extracting: "+destDir+"/"+entry.getName());
					FileConnection newFile = null;
					buffer = new byte[2048];
					int readBytes = 0;
					String entryName=entry.getName();
					
					// process one entry
						
						System.out.println("Extracting File: "
							+ destDir+"/"+entry.getName());
						newFile = (FileConnection) Connector.open(destDir+"/"+entry.getName(), Connector.READ_WRITE);
						// Choice 1 'Yes' skips both create and setWritable; with overwriteAll set,
						// an existing file goes to the else branch and is only made writable. The
						// truncate below clears it in both cases.
						if (newFile.exists() && !overwriteAll) {
								String[] options = new String[] { "No", "Yes",
										"All" };
								String overQuery = "Overwrite "+entryName+"?";
								OverwriteDialog ovDiag = new OverwriteDialog(
										overQuery, options, null,
										this.displayable,this.midlet,0);
								int overwrite = ovDiag.getChoice();
								// "No" skips this entry
								if (overwrite == 0) {
									newFile.close();
									continue;
								} else if (overwrite == 2) {
									overwriteAll = true;
								}
						} else {
							if (!newFile.exists())
								newFile.create();
							newFile.setWritable(true);
						}
					
					
						// open output stream to the file
						newFile.truncate(0);
						outs = newFile.openOutputStream();
						newFile.close();
						while (-1 != (readBytes = tis.read(buffer, 0,
								buffer.length)))
							// write the entry contents to the file
							outs.write(buffer, 0, readBytes);
					
						outs.close();
						// Appends the entry's toString(), not getName(); only whether the string
						// is empty matters.
						extractedFiles +="\n"+entry;
						
				}
			}
			// close open resources
			tis.close();

			
		} catch (Exception ex) {
			ex.printStackTrace();
			showAlert("Could not extract files: " + ex.getMessage(),midlet);
			return 0;
		}
		if (!extractedFiles.equals("")) {
			showAlert("All files have been extracted succesfully", midlet);
		} else {
			showAlert("No files have been extracted", midlet);
		}
		return 0;	
 }

 public FileExtractor() {}

 /**
  * Walks the parts split on '/' or '\', or on their percent-encoded forms, tracking depth. ".."
  * and its percent-encoded forms go up one level, while ".", "%2e" and empty parts count nothing.
  * Returns false as soon as depth drops below zero. Examples: "a/../b" is true, "../x" is false,
  * "a/%2e%2e/../x" is false. A leading '/' only adds an empty part, so it passes.
  */
 private static boolean staysInside(String name) {
     // Backslashes become '/' and the text is lower-cased first, so '..\x' and '%2E%2E/x' are
     // checked the same way as '../x'.
     String path = name.replace('\\', '/').toLowerCase();
     // a percent-encoded slash or backslash is a separator once the file URL is decoded
     for (int i; (i = path.indexOf("%2f")) >= 0 || (i = path.indexOf("%5c")) >= 0;)
         path = path.substring(0, i) + "/" + path.substring(i + 3);
     int depth = 0;
     int start = 0;
     // Using <= lets the part after the last '/' be checked; a path ending in '/' adds one empty
     // part, and the empty string yields a single empty part and returns true.
     while (start <= path.length()) {
         int end = path.indexOf('/', start);
         if (end < 0) end = path.length();
         String part = path.substring(start, end).toLowerCase();
         if (part.equals("..") || part.equals("%2e%2e") || part.equals(".%2e") || part.equals("%2e.")) {
             if (--depth < 0) return false;
         } else if (part.length() > 0 && !part.equals(".") && !part.equals("%2e")) {
             depth++;
         }
         start = end + 1;
     }
     return true;
 }

 /**
  * The alert has no title and no timeout, so it stays until the user dismisses it; a later call
  * replaces it on screen.
  */
 public static void showAlert(String message, MIDlet m) {
     Alert d = new Alert(null, message, null, AlertType.INFO);
     d.setTimeout(Alert.FOREVER);
     Display.getDisplay(m).setCurrent(d);  
 }

 @SuppressWarnings("unchecked")
 private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
     throw (T) thrown;
 }

}
