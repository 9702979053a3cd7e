/*
 * Extracts zip or jar, gzip and tar archives into the phone's file system on a Java ME (MIDP)
 * device, and lists what an archive holds. The format is chosen from the lowercased suffix of the
 * archive URL. extractFile opens the input stream and hands it to one of three private extractors.
 * Zip and tar entries are written beneath a folder named after the archive URL without its
 * extension, and each entry name must pass isInsideFolder first. Existing files trigger an
 * OverwriteChoice prompt, whose "all" answer is remembered for the rest of the loop. Progress and
 * errors are reported through showAlert, which replaces the current screen.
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

import unnamed.GzipInputStream;
import unnamed.OverwriteChoice;
import unnamed.TarEntry;
import unnamed.TarInputStream;
import unnamed.ZipEntry;
import unnamed.ZipInputStream;

public class ArchiveExtractor {
    /**
     * Used for every alert and Display lookup; set only by the two-argument constructor.
     */
    private MIDlet midlet;
    /**
     * Passed to each OverwriteChoice dialog and not otherwise used in this class.
     */
    private Displayable displayable;

    ArchiveExtractor(Displayable displayable, MIDlet midlet) {
        this.displayable = displayable;
        this.midlet = midlet;
    }

    /**
     * Leaves both midlet and displayable null.
     */
    public ArchiveExtractor() {}

    /**
     * archiveUrl is a full file URL and decides the format; fileName is used for messages and, for
     * gzip, for the output name. Every path that does not throw returns 0, because each extractor
     * returns 0 on all of its exits.
     */
    public final int extractFile(String archiveUrl, String targetDir, String fileName) throws IOException {
        InputStream fileInputStream = null;
        FileConnection fileConnection = null;
        
        // If opening fails, only an alert is shown and nothing is extracted.
        try {
            fileConnection = (FileConnection)Connector.open(archiveUrl);
            fileInputStream = fileConnection.openInputStream();
            // the stream keeps the connection open until the stream itself is closed
            fileConnection.close();
        } catch (Exception e) {
            System.out.println("Не удалось открыть ссылку: " + archiveUrl + " Исключение: " + e.getMessage());
            showAlert("Не удалось открыть ссылку: " + archiveUrl + " Исключение: " + e.getMessage(), this.midlet);
            if (fileConnection != null) { fileConnection.close(); }
            return 0;
        }
        
        // The zip, gzip and tar paths take over the open stream.
        if(archiveUrl.toLowerCase().endsWith("zip") || archiveUrl.toLowerCase().endsWith("jar")) {
            return extractZip(archiveUrl, targetDir, fileName, fileInputStream);
        }else if(archiveUrl.toLowerCase().endsWith("gz")){
            return extractGzip(archiveUrl, targetDir, fileName, fileInputStream);
        }else if(archiveUrl.toLowerCase().endsWith("tar")){
            return extractTar(archiveUrl, fileName, fileInputStream);
        }else{
            showAlert("File " + fileName + " не поддерживается!", this.midlet);
            // No extractor takes the stream here, so it is closed before returning.
            if (fileInputStream != null) { fileInputStream.close(); }
            if (fileConnection != null) { fileConnection.close(); }   
            return 0;
        }
    }

    /**
     * Maps each zip or tar entry object to a FileEntry labelled "dir" or "file" with the entry
     * name. A gzip archive gets a single key: the archive name without its last extension. Returns
     * null when reading entries throws, and returns an empty table for an unsupported suffix. The
     * finally block closes the stream and connection on every exit, including the null returns.
     */
    public final Hashtable listEntries(String archiveUrl, String archiveName) throws IOException {
        InputStream fileInputStream = null;
        FileConnection fc = null;
        
        Hashtable entries = new Hashtable();
        try {
            fc = (FileConnection)Connector.open(archiveUrl);
            fileInputStream = fc.openInputStream();
            // Computed for every format but used only by the gzip branch. If archiveName has no
            // dot, lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException
            // before any format check.
            String fileName = archiveName.substring(0, archiveName.toLowerCase().lastIndexOf('.'));

            if(archiveUrl.toLowerCase().endsWith("zip") || archiveUrl.toLowerCase().endsWith("jar")) {
                
                System.out.println("Найден zip файл...");
                try{
                    ZipInputStream zis = new ZipInputStream(fileInputStream);
                    ZipEntry entry = null;
                    // Hashtable keeps no insertion order, so callers get entries in no fixed
                    // sequence.
                    while ((entry = zis.getNextEntry()) != null) {
                        if(entry.isDirectory())
                            entries.put(entry, new FileEntry(this, "dir", entry.getName()));
                        else
                            entries.put(entry, new FileEntry(this, "file", entry.getName()));
                    }
                
                    zis.close();
                }catch(Exception e){
                    e.printStackTrace();
                    showAlert("Нет списка файлов: " + e.getMessage(), this.midlet);
                    return null;
                }
            }else if(archiveUrl.toLowerCase().endsWith("gz")) {
                
                System.out.println("Найден gzip файл...");
                try{
                    GzipInputStream gis = new GzipInputStream(fileInputStream);
                    // Only the gzip stream is constructed; its decompressed content is not read
                    // while listing.
                    entries.put(fileName, new FileEntry(this, "file", fileName));
                    gis.close();
                }catch(Exception e){
                    e.printStackTrace();
                    showAlert("Нет списка файлов: " + e.getMessage(), this.midlet);
                    return null;                
                }
            }else if(archiveUrl.toLowerCase().endsWith("tar")) {
                
                System.out.println("Чтение tar файла...");
                try{
                    TarInputStream tis = new TarInputStream(fileInputStream);

                    TarEntry entry = null;
                    while ((entry = (TarEntry)tis.getNextEntry()) != null) {
                        if(entry.isDirectory())
                            entries.put(entry, new FileEntry(this, "dir", entry.getName()));
                        else
                            entries.put(entry, new FileEntry(this, "file", entry.getName()));
                    }
                
                    tis.close();
                }catch(Exception e){
                    e.printStackTrace();
                    showAlert("Нет списка файлов: " + e.getMessage(), this.midlet);
                    return null;
                }
            }else{
                // The table stays empty, so the empty-table alert below becomes current after this
                // one and replaces it.
                showAlert("File " + archiveName + " не поддерживается!", this.midlet);
            }
        }finally {
            if (fileInputStream != null) { fileInputStream.close(); }
            if (fc != null) { fc.close(); }            
        }

        if(entries.isEmpty()) {
            showAlert("В архиве нет файлов", this.midlet);
        }
        return entries;
    }

    /**
     * targetDir is only made writable here; files go under putFolder instead. Failures while
     * opening, creating or writing one entry alert and move to the next entry rather than stopping
     * the loop.
     */
    private int extractZip(String archiveUrl, String targetDir, String fileName, InputStream fileInputStream) throws IOException {
        FileConnection fc;
        OutputStream os;
        
        String extractedFiles = "";
        ZipEntry entry;
        int resultAlert = 0;
        boolean overWriteAll = false;
        boolean failed = false;
        System.out.println("Найден zip файл...");
        
        String putFolder = archiveUrl.substring(0, archiveUrl.toLowerCase().lastIndexOf('.'));
        String fileName2 = fileName.substring(0, fileName.toLowerCase().lastIndexOf('.'));
        System.out.println("Setting writable: file:///" + targetDir);
            
        try{
            // A failure here only alerts, and extraction carries on.
            fc = (FileConnection)Connector.open("file:///" + targetDir, Connector.READ_WRITE);
            fc.setWritable(true);    
            fc.close();
        }catch(Exception e2){
            System.out.println("Could not set writable: file:///" + targetDir + " Исключение: " + e2.getMessage());
            showAlert("Could not set writable: file:///" + targetDir + " Исключение: " + e2.getMessage(), this.midlet);
        }
        try{
            // Both Error and Exception are caught, so extraction still proceeds. Opens beneath a
            // folder that could not be made then fail entry by entry.
            fc = (FileConnection)Connector.open(putFolder, Connector.READ_WRITE);
            if (!fc.exists()) {
                System.out.println("Создание главной папки: " + putFolder);
                fc.mkdir();
            }
            System.out.println("Setting writable: " + putFolder);
            fc.setWritable(true);  
            fc.close();

        }catch(Error e2){
            System.out.println("Не удалось создать главную папку: " + putFolder +" Ошибка: "+ e2.getMessage());
            showAlert("Не удалось создать главную папку: " + putFolder +" Ошибка: "+ e2.getMessage(), this.midlet);
        }catch(Exception e2){
            System.out.println("Не удалось создать главную папку: " + putFolder + " : " + e2.getMessage());
            showAlert("Не удалось создать главную папку: " + putFolder + " : " + e2.getMessage(), this.midlet);
        }

        byte[] buf;
        ZipInputStream zis = new ZipInputStream(fileInputStream);
        // Entries are read one after another from the same stream. The copy loop below relies on
        // read returning -1 at the end of the current entry before getNextEntry moves on.
        while ((entry = zis.getNextEntry()) != null) {    
        
                // The check uses entry.toString(), the same text later appended to putFolder, so
                // the tested name is the written path.
                if(!isInsideFolder(entry.toString())){
                    System.out.println("Пропуск: " + entry);
                    continue;
                }
                if(entry.isDirectory()){
                    try{
                        fc = (FileConnection)Connector.open(putFolder + "/" + entry, Connector.READ_WRITE);
                        if (!fc.exists()) {
                            System.out.println("Создание папки: " + putFolder + "/" + entry);
                            fc.mkdir();
                        }
                        System.out.println("Setting writable: " + putFolder + "/" + entry);
                        fc.setWritable(true);
                        fc.close();
                    }catch(Error e2){
                        System.out.println("Не удалось создать папку: " + putFolder + "/" + entry +" Ошибка: "+ e2.getMessage());
                        showAlert("Не удалось создать папку: " + putFolder + "/" + entry +" Ошибка: "+ e2.getMessage(), this.midlet);
                    }catch(Exception e2){
                        System.out.println("Не удалось создать папку: " + putFolder + "/" + entry + " : " + e2.getMessage());
                        showAlert("Не удалось создать папку: " + putFolder + "/" + entry + " : " + e2.getMessage(), this.midlet);
                    }
                }else{
                    os = null;
                    fc = null;
                    
                    // A fresh 2048-byte buffer is allocated for each file entry.
                    buf = new byte[2048];
                    String name = entry.toString();
                    try{
                        System.out.println("Извлечение: " + putFolder + "/" + entry);
                        String newFilePath = putFolder + "/" + entry;
                        System.out.println("Извлечение файла: " + newFilePath);
                        fc = (FileConnection)Connector.open(newFilePath, Connector.READ_WRITE);
                    }catch(Exception e2){
                        System.out.println("Не удалось открыть fileconn: " + entry + " : " + e2.getMessage());
                        showAlert("Не удалось открыть fileconn: " + entry + " : " + e2.getMessage(), this.midlet);
                        // The entry's bytes are left unread, and the next getNextEntry call moves
                        // past them.
                        continue;
                    }

                    // Prompts only when the file already exists and no earlier "all" was chosen.
                    // The options are indexed 0 "no", 1 "yes", 2 "all", with 0 as default.
                    if(fc.exists() && !overWriteAll){
                        int defaultOption = 0;
                        String[] options = new String[]{"Нет", "Да", "Все"};
                        String dialogTitle = "Перепись " + name + "?";

                        OverwriteChoice alert = new OverwriteChoice(dialogTitle, options, null, this.displayable, this.midlet, defaultOption);

                        Display.getDisplay(this.midlet).setCurrent(alert.screen);
                        // 0 skips this file, 2 overwrites all following files as well
                        if((resultAlert = alert.getChoice()) == 0){
                            fc.close();
                            continue;
                        }
                        // Choice 1 overwrites only this file, so the next existing file prompts
                        // again.
                        if(resultAlert == 2){
                            overWriteAll = true;
                        }
                    }

                    try{
                        // Truncating to zero stops bytes of a longer old file from remaining after
                        // the new content. If this step throws, the alert is shown and writing is
                        // still attempted.
                        if(!fc.exists()){fc.create();}
                        fc.setWritable(true);
                        fc.truncate(0);
                    } catch(Exception e) {
                        System.out.println("Не удалось протестировать архив: " + entry + " : " + e.getMessage());
                        showAlert("Не удалось открыть файл: " + entry + " : " + e.getMessage(), this.midlet);
                    }

                    try{
                        os = fc.openOutputStream();
                        int bytesRead = 0;
                        while ((bytesRead = zis.read(buf, 0, buf.length)) != -1) {
                            os.write(buf, 0, bytesRead);
                        }
                    }catch(Exception e2){
                        System.out.println("Не удалось открыть Stream: " + entry + " : " + e2.getMessage());
                        showAlert("Не удалось открыть Stream: " + entry + " : " + e2.getMessage(), this.midlet);
                        // Setting failed suppresses the final summary alert, so the failure
                        // message remains the current screen.
                        failed = true;
                    }

                    try{
                        // The connection closes before the stream; an output stream opened from a
                        // FileConnection stays usable until it is closed itself.
                        fc.close();
                        os.close();
                    }catch(Error e2){
                        System.out.println("Не удалось закрыть файл: " + entry + " Ошибка: "+ e2.getMessage());
                        showAlert("Не удалось закрыть файл: " + entry + " Ошибка: "+ e2.getMessage(), this.midlet);
                    }catch(Exception e2){
                        System.out.println("Не удалось закрыть файл: " + entry + " : " + e2.getMessage());
                        showAlert("Не удалось закрыть файл: " + entry + " : " + e2.getMessage(), this.midlet);
                    }
                    // Appended for every file entry that reached this point, including ones whose
                    // copy failed. It is only tested for emptiness.
                    extractedFiles += "\n"+entry;
                }	
        }
        zis.close();
        // an entry that could not be written leaves its alert on the screen
        if (failed) {
            return 0;
        }

        // Empty when every entry was skipped, was a directory, fell outside the folder, or could
        // not be opened.
        if (!extractedFiles.equals("")) {
                showAlert("Все файлы извлечены", this.midlet);
        }else{
                showAlert("Нет файлов для извлечения ", this.midlet);
        }
        return 0;
    }

    private int extractGzip(String archiveUrl, String targetDir, String fileName, InputStream fileInputStream) {
        FileConnection fc = null;
        OutputStream os;
        String extractedFiles = "";
        int resultAlert = 0;

        String putFolder = archiveUrl.substring(0, archiveUrl.toLowerCase().lastIndexOf('.'));
        String fileName2 = fileName.substring(0, fileName.toLowerCase().lastIndexOf('.'));

        System.out.println("Найден zip файл...");
        
        try{
            GzipInputStream gis = new GzipInputStream(fileInputStream);

            byte[] buf;

            System.out.println("Extracting: file:///" + targetDir + "/" + fileName2);
            buf = new byte[2048];
            String newFilePath = "file:///" + targetDir + "/" + fileName2;

            System.out.println("Извлечение файла: " + newFilePath);
            fc = (FileConnection)Connector.open(newFilePath, Connector.READ_WRITE);
            
            // Offers only "no" and "yes", since there is a single file. A choice of 0 returns
            // without writing.
            if(fc.exists()){
                int defaultOption = 0;
                String[] options = new String[]{"Нет", "Да"};
                String dialogTitle = "Перепись " + fileName2 + "?";

                OverwriteChoice alert = new OverwriteChoice(dialogTitle, options, null, this.displayable, this.midlet, defaultOption);

                // Choosing "yes" skips the create and setWritable branch, since the file already
                // exists, and goes straight to truncation.
                if((resultAlert = alert.getChoice()) == 0){
                    fc.close();
                    gis.close();
                    return 0;
                }
            }else{
                if(!fc.exists()){fc.create();}
                fc.setWritable(true);
            }                    
            // Truncated before the stream opens so a longer old file leaves no trailing bytes.
            fc.truncate(0);
            os = fc.openOutputStream();
            
            // As in extractFile, the stream stays usable after its connection closes.
            fc.close();

            int bytesRead = 0;
            while ((bytesRead = gis.read(buf, 0, buf.length)) != -1) {
                 os.write(buf, 0, bytesRead);
            }
            os.close();
            extractedFiles += "\n"+fileName2;
            gis.close();
        }catch(Exception e){
            e.printStackTrace();
            showAlert("Не удалось извлечь файл: " + null + " : " + e.getMessage(), this.midlet);
            return 0;
        }
        if (!extractedFiles.equals("")) {
            showAlert("Все файлы извлечены", this.midlet);
        }else{
            showAlert("Нет файлов для извлечения ", this.midlet);
        }
        return 0;
    }

    /**
     * Writes under putFolder like the zip path, but takes no targetDir. Folder creation is not
     * guarded, so its IOException propagates to the caller. Inside the loop any exception aborts
     * all remaining entries with one alert, unlike the per-entry handling in extractZip.
     */
    private int extractTar(String archiveUrl, String fileName, InputStream fileInputStream) throws IOException {
        FileConnection fc = null;
        OutputStream os;

        String putFolder = archiveUrl.substring(0, archiveUrl.toLowerCase().lastIndexOf('.'));
        String fileName2 = fileName.substring(0, fileName.toLowerCase().lastIndexOf('.'));

        TarEntry entry;
        String extractedFiles = "";
        boolean overWriteAll = false;
        System.out.println("Найден tar файл...");
        
        fc = (FileConnection)Connector.open(putFolder, Connector.READ_WRITE);
        if (!fc.exists()) {
            System.out.println("Создание главной папки: " + putFolder);
            fc.mkdir();
        }
        fc.setWritable(true);    
        fc.close();

        try{
            TarInputStream tis = new TarInputStream(fileInputStream);

            while ((entry = (TarEntry) tis.getNextEntry()) != null) {    

                // The check and the output path both use getName(), while the summary string
                // appends the entry's toString().
                if(!isInsideFolder(entry.getName())){
                    System.out.println("Пропуск: " + entry.getName());
                    continue;
                }
                if(entry.isDirectory()){
                    try{
                        fc = (FileConnection)Connector.open(putFolder + "/" + entry.getName(), Connector.READ_WRITE);
                        if (!fc.exists()) {
                            System.out.println("Создание папки: " + putFolder + "/" + entry.getName());
                            fc.mkdir();
                        }
                        fc.setWritable(true);
                        fc.close();
                    }catch(Exception e2){
                        // A directory that cannot be created is only printed; no alert is shown.
                        System.out.println("Не удалось создать директорию: " + e2.getMessage());
                    }
                }else{
                    System.out.println("Извлечение: " + putFolder + "/" + entry.getName());
                    byte[] buf = new byte[2048];
                    String name = entry.getName();
                    String newFilePath = putFolder + "/" + entry.getName();
                    System.out.println("Извлечение файла: " + newFilePath);

                    // Not guarded per entry, so a failed open ends the whole extraction through
                    // the outer catch.
                    fc = (FileConnection)Connector.open(newFilePath, Connector.READ_WRITE);

                    // The else branch also runs when the file exists and "all" was chosen; create
                    // is then skipped and only setWritable applies. After a prompt answered 1 or
                    // 2, setWritable is not called.
                    if(fc.exists() && !overWriteAll){

                        int defaultOption = 0;
                        String[] options = new String[]{"Нет", "Да", "Все"};
                        String dialogTitle = "Перепись " + name + "?";

                        OverwriteChoice alert = new OverwriteChoice(dialogTitle, options, null, this.displayable, this.midlet, defaultOption);

                        int resultAlert;
                        // 0 skips this file, 2 overwrites all following files as well
                        if((resultAlert = alert.getChoice()) == 0){
                            fc.close();
                            continue;
                        }
                        if(resultAlert == 2){
                            overWriteAll = true;
                        }

                    }else{
                        if(!fc.exists()){fc.create();}
                        fc.setWritable(true);
                    }

                    fc.truncate(0);
                    os = fc.openOutputStream();
                    fc.close();

                    int bytesRead = 0;
                    // Reads until -1, taken as the end of the current tar entry.
                    while ((bytesRead = tis.read(buf, 0, buf.length)) != -1) {
                        os.write(buf, 0, bytesRead);
                    }
                    os.close();
                    extractedFiles = extractedFiles + "\n" + entry;
                }

            }
            tis.close();
        }catch(Exception e){
            e.printStackTrace();
            showAlert("Не удалось извлечь файлы: " + e.getMessage(), this.midlet);
            return 0;
        }

        if (!extractedFiles.equals("")) {
            showAlert("Все файлы извлечены", this.midlet);
        }else{
            showAlert("Нет файлов для извлечения ", this.midlet);
        }
        return 0;
    }

    /**
     * Accepts an entry name only if it stays under the output folder. Backslashes count as
     * separators, a leading slash is refused, and any segment equal to ".." is refused. A null
     * name is refused as well. For example, "a/../b" and "/a" are refused, while "a/..b" and
     * "a/b/" are accepted. Percent-encoded slashes and backslashes count as separators too.
     */
    private static boolean isInsideFolder(String name) {
        if (name == null) { return false; }
        // Lowercasing lets "%2F" and "%5C" match; only this checked copy is changed, not the
        // caller's name.
        String path = name.replace('\\', '/').toLowerCase();
        // a percent-encoded slash or backslash is a separator once the file URL is decoded
        for (int i; (i = path.indexOf("%2f")) >= 0 || (i = path.indexOf("%5c")) >= 0;) {
            path = path.substring(0, i) + "/" + path.substring(i + 3);
        }
        if (path.startsWith("/")) { return false; }
        int start = 0;
        // Using <= checks the last segment too, including the empty one after a trailing slash.
        // For "a/..": start 0 gives "a"; start 2 finds no slash, so end is 4 and the segment is
        // "..", which is refused.
        while (start <= path.length()) {
            int end = path.indexOf('/', start);
            if (end < 0) { end = path.length(); }
            if (path.substring(start, end).equals("..")) { return false; }
            // After the last segment, start becomes length + 1 and the loop ends.
            start = end + 1;
        }
        return true;
    }

    public static void showAlert(String message, MIDlet midlet) {
        // There is no title or image. Each call replaces the current screen, so of back-to-back
        // alerts only the last stays visible. After dismissal MIDP returns to the screen that was
        // current before it.
        Alert alert = new Alert(null, message, null, AlertType.INFO);
        // FOREVER keeps the alert until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
    }
     
}
