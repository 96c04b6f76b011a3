package com.miriria.m.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * General file-system manipulation and inspection utilities.
 */
public class FileUtils {
    private static String fileSeparator = System.getProperty("file.separator");

    /**
     * Null and empty input come back unchanged. A name already ending in '/', '\\' or the platform
     * separator is left alone.
     */
    public static String includeTrailingPathDelimeter(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return fileName;
        return fileName.endsWith("/") || fileName.endsWith("\\") || fileName.endsWith(fileSeparator) ? fileName : fileName + fileSeparator;
    }

    /**
     * Splits only on the platform separator. Trailing separators are stripped first, so "a/b/"
     * gives "b", and a path made only of separators gives "".
     */
    public static String extractFileName(String filePath) {
        int pos = filePath.lastIndexOf(fileSeparator);
        if (pos == -1)
            return filePath;
        if (pos == filePath.length() - 1) {
            while (filePath.length() > 0) {
                if (filePath.substring(filePath.length() - 1).equals(fileSeparator))
                    filePath = filePath.substring(0, filePath.length() - 1);
                else break;
            }
            pos = filePath.lastIndexOf(fileSeparator);
        }
        return filePath.substring(pos + 1);
    }

    public static boolean isJpeg(File file) {
        if (file == null)
            return false;
        String ext = FileUtils.extractFileExtension(file.getName());
        if (ext == null || ext.isEmpty()) {
            return false;
        }
        ext = ext.toLowerCase();
        return ext.equals("jpg") || ext.equals("jpeg");
    }

    /**
     * pos > 0 means a name starting with a dot, such as ".profile", has no extension. "a.b.jpg"
     * gives "jpg" and "a." gives "".
     */
    public static String extractFileExtension(String filePath) {
        int pos = filePath.lastIndexOf('.');
        return pos > 0 && pos < filePath.length() ? filePath.substring(pos + 1) : "";
    }

    /**
     * A missing leading dot is added, so "jpg" and ".jpg" behave the same: "photo.png" becomes
     * "photo.jpg". An empty extension only strips the old one.
     */
    public static String changeFileExtension(String filePath, String newExtension) {
        if (newExtension.length() > 0 && newExtension.charAt(0) != '.') {
            newExtension = "." + newExtension;
        }
        return removeFileExtension(filePath) + newExtension;
    }

    /**
     * Uses the same dot rule as extractFileExtension: "a.tar.gz" gives "a.tar" and ".profile" is
     * unchanged.
     */
    public static String removeFileExtension(String filePath) {
        int pos = filePath.lastIndexOf('.');
        return pos > 0 && pos < filePath.length() ? filePath.substring(0, pos) : filePath;
    }

    /**
     * Only the name changes; the parent directory is kept. A null source gives null.
     */
    public static File changeFileExtension(File source, String newExtension) {
        return source == null ? null :
                new File(source.getParent(), changeFileExtension(source.getName(), newExtension));
    }

    public static void copyFile(File from, File to) throws IOException {
        copyFile2(from, to);
    }

    /**
     * The target is created or truncated, and the source stream is closed here.
     */
    public static void copyFile2(File source, File target) throws IOException {
        InputStream is = new FileInputStream(source);
        try {
            FileUtils.toFile(is, target);
        } finally {
            is.close();
        }
    }

    /**
     * mkdir creates one level only, so the target's parent must already exist.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = null;
            try {
                out = new FileOutputStream(targetLocation);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
            } finally {
                SafeMethods.close(in);
                SafeMethods.close(out);
            }
        }
    }

    /**
     * Reads in 8 KB chunks, stages them in a 16 KB direct buffer and writes each full buffer
     * through the file channel. Only the output stream is closed; the caller still owns the input
     * stream.
     */
    public static void toFile(InputStream is, File to) throws IOException {
        FileOutputStream fos = new FileOutputStream(to);
        try {
            FileChannel outC = fos.getChannel();
            ByteBuffer bb = ByteBuffer.allocateDirect(16 * 1024);
            byte[] b = new byte[8 * 1024];
            int length;
            while ((length = is.read(b)) != -1) {
                int rem = bb.remaining();
                // When a chunk does not fit, the buffer is filled to capacity, drained, cleared,
                // and then takes the rest of the chunk. A chunk is at most 8 KB and the buffer is
                // 16 KB, so the rest always fits after clear. Example: position 12 KB, read 8 KB,
                // rem 4 KB: put 4 KB, write 16 KB, then put the other 4 KB.
                if (rem < length) {
                    bb.put(b, 0, rem);
                    bb.flip();
                    while (bb.hasRemaining()) outC.write(bb);
                    bb.clear();
                    bb.put(b, rem, length - rem);
                } else {
                    bb.put(b, 0, length);
                }
            }
            // Writes the partly filled buffer left after the last read.
            if (bb.position() > 0) {
                bb.flip();
                while (bb.hasRemaining()) outC.write(bb);
            }
        } finally {
            fos.close();
        }
    }

    /**
     * Allocates a 1 MB buffer per call. Neither stream is flushed or closed here.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int bufferSize = 1024 * 1024;
        byte[] buffer = new byte[bufferSize];
        while (true) {
            int read = is.read(buffer);
            if (read == -1) {
                break;
            }
            os.write(buffer, 0, read);
        }
    }

    /**
     * Deletes depth first and stops at the first failure, so the entries not yet visited remain. A
     * plain file is simply deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    //
    // BinaryRead
    //
    public static String readFromFile(File filePath) throws IOException {
        return readFromFile(filePath, "UTF8");
    }

    /**
     * A missing file gives "" instead of an exception, so a missing file and an empty one look the
     * same.
     */
    public static String readFromFile(File filePath, String enc)
            throws IOException {
        if (!filePath.exists()) {
            return "";
        } else {
            InputStream is = null;
            try {
                is = new FileInputStream(filePath);
                return FileUtils.readFromFile(is, enc);
            } finally {
                SafeMethods.close(is);
            }
        }
    }

    /**
     * The whole stream is read into memory before decoding. A null enc is replaced by a guess from
     * the byte order mark.
     */
    public static String readFromFile(InputStream is, String enc) throws IOException {
        ByteArrayOutputStream buffer = null;
        try {
            buffer = new ByteArrayOutputStream();
            FileUtils.copyStream(is, buffer);
            byte[] bytes = buffer.toByteArray();
            if (enc == null)
                enc = FileUtils.guessEncoding(bytes);
            return new String(bytes, enc);
        } finally {
            SafeMethods.close(buffer);
        }
    }

    public static byte[] readBytesFromFile(File file) throws IOException {
        return readBytesFromFile(file.getAbsolutePath());
    }

    /**
     * A missing file gives an empty array instead of an exception.
     */
    public static byte[] readBytesFromFile(String fileName) throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            return new byte[0];
        } else {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                return FileUtils.readBytes(is);
            } finally {
                SafeMethods.close(is);
            }
        }
    }

    public static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream();
            FileUtils.copyStream(is, os);
            return os.toByteArray();
        } finally {
            SafeMethods.close(os);
        }
    }

    /**
     * Only a byte order mark is examined. Without one, the platform default charset is returned.
     */
    public static String guessEncoding(byte[] bytes) {
        if (bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
            return "utf8";
        } else if (bytes.length >= 2 && bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) {
            return "utf16";
        } else if (bytes.length >= 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE
                && !(bytes.length >= 4 && bytes[2] == (byte) 0x00 && bytes[3] == (byte) 0x00)) {
            return "utf16";
        } else if (bytes.length >= 4 && bytes[0] == (byte) 0x00 && bytes[1] == (byte) 0x00 && bytes[2] == (byte) 0xFE && bytes[3] == (byte) 0xFF) {
            return "utf32";
        } else if (bytes.length >= 4 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE && bytes[2] == (byte) 0x00 && bytes[3] == (byte) 0x00) {
            return "utf32";
        } else {
            return Charset.defaultCharset().name();
        }
    }

    //
    // BinaryWrite
    //
    public static void writeToFile(File filePath, String fileText) throws IOException {
        writeToFile(filePath, fileText, "UTF8");
    }

    /**
     * Opening the stream truncates the file before the lock is taken. The lock covers the whole
     * file and blocks until it is granted, and it is released before the stream is flushed and
     * closed.
     */
    public static void writeToFile(File filePath, String fileText, String enc) throws IOException {
        FileOutputStream fos = null;
        FileLock lck = null;
        try {
            fos = new FileOutputStream(filePath);
            lck = fos.getChannel().lock();
            fos.write(fileText.getBytes(enc));
        } finally {
            SafeMethods.invoke(lck, "release");
            SafeMethods.invoke(fos, "flush");
            SafeMethods.close(fos);
        }
    }

    public static void writeToFile(File file, byte[] data) throws IOException {
        FileOutputStream fos = null;
        FileLock lck = null;
        try {
            fos = new FileOutputStream(file);
            lck = fos.getChannel().lock();
            fos.write(data);
        } finally {
            SafeMethods.invoke(lck, "release");
            SafeMethods.invoke(fos, "flush");
            SafeMethods.close(fos);
        }
    }

    // read and write text files
    // this one isn't for reading/writing huge files; use BinaryRead and BinaryWrite for that
    public static List<String> readFile(File file) throws IOException, UnsupportedEncodingException {
        return readFile(file, "UTF8");
    }

    /**
     * Line terminators are dropped. Unlike readFromFile, a missing file throws here.
     */
    public static List<String> readFile(File file, String enc) throws IOException, UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), enc));
        try {
            String line;
            List<String> lines = new ArrayList<String>();
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } finally {
            reader.close();
        }
    }

    public static void writeFile(File file, List<String> lines) throws IOException, UnsupportedEncodingException {
        writeFile(file, lines, "UTF8");
    }

    /**
     * Lines are joined with the platform line separator and the last line gets no trailing
     * separator. An empty list produces an empty file.
     */
    public static void writeFile(File file, List<String> lines, String enc) throws IOException, UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        String newLine = System.getProperty("line.separator");
        int length = lines.size();
        for (int i = 0; i < length; ++i) {
            sb.append(lines.get(i));
            if (i < length - 1) sb.append(newLine);
        }
        FileOutputStream os = new FileOutputStream(file);
        try {
            os.write(sb.toString().getBytes(enc));
            os.flush();
        } finally {
            os.close();
        }
    }

    public static String getMD5FileHash(String file) {
        String hash = null;
        File f = new File(file);
        try {
            File checksumfileinfo = new File(file + ".hash");
            if (checksumfileinfo.exists()) {
                List<String> lines = FileUtils.readFile(checksumfileinfo);
                long fileSize = Long.parseLong(lines.get(0));
                long lastMod = Long.parseLong(lines.get(1));
                if (fileSize == f.length() && lastMod == f.lastModified()) {
                    hash = lines.get(2);
                }
            }
        } catch (Exception ex) {
            // which really doesn't matter, we'll just have to recalculate the hash then.
        }
        if (hash == null) {
            hash = MD5Checksum.getMD5Checksum(f);
            try {
                File checksumfileinfo = new File(file + ".hash");
                if (checksumfileinfo.exists()) {
                    checksumfileinfo.delete();
                }
                FileUtils.writeFile(new File(file + ".hash"), Arrays.asList(
                        Long.toString(f.length())
                        , Long.toString(f.lastModified())
                        , hash));
            } catch (Exception ex) {
                // which really doesn't matter, we'll just have to recalculate the hash then.
            }
        }
        return hash;
    }

    private static final int TEMP_DIR_ATTEMPTS = 10000;

    /**
     * The name is the current time in milliseconds, a dash and a counter. mkdir succeeds only if
     * it creates the directory, so the first success belongs to this call. After 10000 failures it
     * throws.
     */
    public static File createTempDir() {
        File baseDir = new File(System.getProperty("java.io.tmpdir"));
        String baseName = System.currentTimeMillis() + "-";

        for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
            File tempDir = new File(baseDir, baseName + counter);
            if (tempDir.mkdir()) {
                return tempDir;
            }
        }
        throw new IllegalStateException("Failed to create directory within "
                + TEMP_DIR_ATTEMPTS + " attempts (tried "
                + baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ')');
    }

    /**
     * Deletes the supplied temp dir recursively.
     *
     * @param tempDir A temp directory as generated by a call to {@link #createTempDir()}.
     *                This parameter must be non-null.
     * @return True if the directory is deleted. False if the given file isn't a directory,
     * or it isn't a child of the system tmp dir.
     */
    public static boolean deleteTempDir(File tempDir) {
        // Non-directories and anything outside the temp directory are refused. Recursing through
        // deleteTempDir repeats that check for every subdirectory.
        if (!tempDir.isDirectory()) {
            return false;
        }
        try {
            if (!FileUtils.isBelowTmpDir(tempDir)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        File[] children = tempDir.listFiles();
        for (File child : children) {
            if (child.isDirectory()) {
                FileUtils.deleteTempDir(child);
            } else {
                child.delete();
            }
        }
        tempDir.delete();
        // The result comes from whether the directory still exists, not from delete's return
        // value.
        return !tempDir.exists();
    }

    /**
     * Validates that the supplied file is below the system temporary dir.
     * It uses the canonical path to check this comparison, so relative
     * paths (e.g. "/tmp/../usr") are resolved before the check.
     *
     * @param f the file to check.
     * @return <code>true</code> if the file is in the temporary directory subtree.
     * @throws IOException if there is a problem constructing the canonical path.
     */
    public static boolean isBelowTmpDir(File f) throws IOException {
        // Walks up the canonical path, so the temp directory itself also counts as below it, but a
        // sibling whose name starts with the temp directory's name does not.
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        return isSubDirectory(tmpDir, f);
    }

    /**
     * Refuses to overwrite an existing destination. A plain rename is tried first; if it fails,
     * the destination is created (createNewFile fails if it appeared meanwhile), the bytes are
     * copied and then the source is deleted.
     */
    public static void safeMoveFile(File fileToMove, File destination) throws IOException {
        if (destination.exists()) {
            throw new IOException("Cannot move file " + fileToMove + " to "
                    + destination + ", file already exists.");
        }

        // First try the standard move - if that works, we're done!
        boolean renameSucceeded = fileToMove.renameTo(destination);

        if (renameSucceeded) {
            ILog.d("File.renameTo() reported success in moving file " + fileToMove.getAbsolutePath() + " to " + destination.getAbsolutePath());
            return;
        }
        ILog.d("File.renameTo() failed to move file " + fileToMove.getAbsolutePath() + " to " + destination.getAbsolutePath());

        // the rename failed, so do it the old-fashioned way.
        if (!destination.createNewFile()) {
            throw new IOException("Cannot create file " + destination);
        }
        ILog.d("Created file " + destination.getAbsolutePath());

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            try {
                fis = new FileInputStream(fileToMove);
                fos = new FileOutputStream(destination);

                FileChannel source = fis.getChannel();
                FileChannel target = fos.getChannel();

                long started = 0;
                long count = source.size();
                long amountCopied;

                // transferTo may move fewer bytes than asked, so this loops from the current
                // offset until the size read at the start is reached. For an empty file the body
                // runs once with a count of 0.
                do {
                    amountCopied = source.transferTo(started, count - started, target);
                    started += amountCopied;
                    if (started < count) {
                        ILog.d(started + " bytes copied from " + fileToMove.getAbsolutePath() + " to " + destination.getAbsolutePath());
                    }
                } while (started < count);
            } finally {
                SafeMethods.close(fis);
                SafeMethods.close(fos);
            }
            // everything looks good
            ILog.d("Copied file " + fileToMove + " to " + destination);
            // The source is deleted only after both channels are closed and the copy is complete.
            if (!fileToMove.delete()) {
                throw new IOException("Cannot delete file " + fileToMove);
            }
            ILog.d("Deleted file " + fileToMove);
        } catch (Exception ex) {
            ILog.e("Error while moving file " + fileToMove.getAbsolutePath() + " to " + destination.getAbsolutePath(), ex);
            // The destination is removed only while the source still exists, so a failure never
            // leaves both files gone.
            if (fileToMove.exists()) {
                // rollback and make sure any incomplete file is deleted.
                destination.delete();
            }
            // IOExceptions are rethrown as they are; anything else is wrapped so the method keeps
            // its declared exception type.
            if (ex instanceof IOException) {
                throw (IOException) ex;
            } else {
                throw new IOException(ex);
            }
        }
    }

    /*
    Helper class for moving a file.  It's a 3-stage process:
        1. create a working copy of the target pic.
        2. copy the source pic into the target pic.
        3. either commit or rollback.
        Committing will delete the source pic and the working copy of the target pic.
        Rollback will rename back the working copy back to the target file name.
     */
    public static MoveFileTrxHandle startMoveFileTrx(File fileToMove, File destination) throws IOException {
        if (!fileToMove.isFile()) {
            throw new IOException("Not a file: " + fileToMove.getAbsolutePath());
        } else if (!fileToMove.canWrite()) {
            throw new IOException("Insufficient permissions: " + fileToMove.getAbsolutePath());
        }

        final File workspace = fileToMove.getParentFile();
        if (!workspace.canWrite()) {
            throw new IOException("Cannot write to " + workspace.getAbsolutePath());
        }

        final File newPicFolder = destination.getParentFile();
        if (!newPicFolder.exists()) {
            if (!newPicFolder.mkdirs()) {
                throw new IOException("Cannot create directory " + newPicFolder.getAbsolutePath());
            }
        }

        File destCopy = null;
        if (destination.exists()) {
            destCopy = new File(destination.getParentFile(), "CopyOf" + destination.getName());
            if (destCopy.exists()) {
                // Remove a leftover working copy
                if (!destCopy.delete())
                    throw new IOException("Cannot create " + destCopy.getAbsolutePath());
            }
            if (!destination.renameTo(destCopy)) {
                throw new IOException("Cannot rename "
                        + destination.getAbsolutePath() + " to " + destCopy.getAbsolutePath());
            }
        }
        try {
            copyFile(fileToMove, destination);
        } catch (IOException e) {
            // Put the original destination back, as a rollback would.
            rollbackMoveFileTrx(new MoveFileTrxHandle(fileToMove, destination, destCopy));
            throw e;
        }
        return new MoveFileTrxHandle(fileToMove, destination, destCopy);
    }

    /**
     * toCopy is null when the destination did not exist before the transaction started.
     */
    public static class MoveFileTrxHandle {
        private final File from;
        private final File to;
        private final File toCopy;

        public MoveFileTrxHandle(File from, File to, File toCopy) {
            this.from = from;
            this.to = to;
            this.toCopy = toCopy;
        }

        public File getFrom() {
            return from;
        }

        public File getTo() {
            return to;
        }

        public File getToCopy() {
            return toCopy;
        }
    }

    /**
     * Deletes the source and the saved copy. Their delete results are ignored.
     */
    public static void commitMoveFileTrx(MoveFileTrxHandle handle) {
        handle.from.delete();
        if (handle.toCopy != null) {
            handle.toCopy.delete();
        }
    }

    /**
     * Removes the new destination and renames the saved copy back, if there was one.
     */
    public static void rollbackMoveFileTrx(MoveFileTrxHandle handle) {
        handle.to.delete();
        if (handle.toCopy != null) {
            handle.toCopy.renameTo(handle.to);
        }
    }

    /**
     * This is similar to safeMoveFile, but it supports multiple files.
     * Each file already present in the destination is first copied to a
     * ".txn.&lt;txnId&gt;" file, which is deleted once all moves are done.
     * Any failure is thrown as a RuntimeException.
     *
     * @param srcFiles  The files to move.
     * @param directory The destination directory path, to which the file names are appended.
     * @param txnId     The index used in the name of the intermediate copies.
     * @throws IOException
     */
    public static void safeMoveFiles(File[] srcFiles, String directory, int txnId) throws IOException {
        File d = new File(directory);
        if (!d.exists() && !d.mkdirs()) {
            throw new RuntimeException("Failed to create batch destination directory");
        } else {
            List<File> intermediateFiles = new ArrayList<File>();
            for (File img : srcFiles) {
                File probableDest = new File(directory + img.getName());
                if (probableDest.exists()) {
                    // Example: "/out/" plus "a.jpg" with txnId 3 gives "/out/a.jpg.txn.3".
                    File intermediateFile = new File(probableDest.getCanonicalPath() + ".txn." + txnId);
                    intermediateFiles.add(intermediateFile);
                    if (intermediateFile.exists()) {
                        if (!intermediateFile.delete()) {
                            throw new RuntimeException("Failed to delete .txn image file that already existed");
                        }
                    }
                    FileUtils.copyFile(probableDest, intermediateFile);
                }
            }

            // delete existing files.
            for (File img : srcFiles) {
                File destinationImage = new File(directory + img.getName());
                if (destinationImage.exists()) {
                    if (!destinationImage.delete()) {
                        throw new RuntimeException("Failed to delete original image file");
                    }
                }
            }

            for (File img : srcFiles) {
                try {
                    File destination = new File(directory + img.getName());
                    FileUtils.safeMoveFile(img, destination);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to move/rename image file", e);
                }
            }

            // Failing to delete a copy is only logged; the move itself has already succeeded.
            for (File f : intermediateFiles) {
                if (!f.delete()) {
                    try {
                        ILog.i("Failed to delete intermediate txnid copied image file " + f.getCanonicalPath());
                    } catch (Exception ex) {
                        // not something to get worried about at this point.
                    }
                }
            }
        }
    }

    /**
     * Moves all files of a directory with {@link #safeMoveFiles(File[], String, int)}
     * and then deletes the source directory. Does nothing if the source directory
     * does not exist.
     *
     * @param srcDir     The directory whose files are moved.
     * @param batchDir   The destination directory path.
     * @param correction The integer correction index to create the temp files: e.g 1 => "foo.bar.txn.1"
     * @throws IOException
     */
    public static void safeMoveFiles(String srcDir, String batchDir, int correction) throws IOException {
        File d = new File(srcDir);
        if (!d.exists()) {
            return;
        } else if (!d.isDirectory()) {
            throw new RuntimeException("srcDir is not a directory");
        }

        safeMoveFiles(d.listFiles(), batchDir, correction);

        // Now that the files have been moved, don't leave any empty directories around,
        // but don't throw if this fails.
        try {
            FileUtils.deleteDir(d);
        } catch (Exception ex) {
            ILog.i("Failed to delete intermediate txnid image die " + srcDir);
        }
    }

    /**
     * A file that does not exist is returned unchanged. Otherwise "_" and a random number from 0
     * to 99999999 are added before the extension until the name is free, for example "photo.jpg"
     * becomes "photo_12345678.jpg". Nothing is created, so the name is free only at the time of
     * the check.
     */
    public static File uniqueFilename(File f) {
        File uniqueName = f;
        if (uniqueName.exists()) {
            String oldName = f.getName();
            String newName;
            do {
                String ext = FileUtils.extractFileExtension(oldName);
                if (ext.length() > 0) {
                    // good to go, can control where extension is placed
                    int loc = oldName.length() - ext.length() - 1;
                    newName = String.format("%s_%s.%s", oldName.substring(0, loc), (int) (Math.random() * 100000000), ext);
                } else {
                    newName = String.format("%s_%s", oldName, (int) (Math.random() * 100000000));
                }
                uniqueName = new File(f.getParent(), newName);
            } while (uniqueName.exists());
        }
        return uniqueName;
    }

    /**
     * Brute force find a (non-existent) filename in 'dir' that looks like:
     * prefixInt'suffix' where int is a number counting up from 1 and
     * return that full File path.  This method will blow up if the 'dir' does not
     * exist or if 'dir' is not a Directory.
     *
     * @param dir    The directory in which to search for the non-existent filename.
     * @param prefix The prefix to paste in front of the counter.
     * @param suffix The suffix to paste after the counter.
     * @return A non-existent file.
     */
    public static File uniqueFilenameInDir(File dir, String prefix, String suffix) {
        if (!dir.exists()) {
            String msg = "directory does not exist: " + dir;
            throw new RuntimeException(msg);
        } else if (!dir.isDirectory()) {
            String msg = "Given 'dir' is not really an existing directory: " + dir;
            throw new RuntimeException(msg);
        } else {
            // The pre-increment starts the counter at 1: prefix "img" and suffix ".jpg" try
            // "img1.jpg", then "img2.jpg", and so on.
            int i = 0;
            File f = null;
            do {
                f = new File(dir, String.format("%s%d%s", prefix, ++i, suffix));
            } while (f.exists());
            return f;
        }
    }

    /**
     * Checks whether the given File <code>child</code> is a 'child directory'
     * of the <code>parent</code> directory.  To be a child directory, you must
     * be parent itself, the direct child of parent, or a descendant of parent.
     * <p/>
     * So these are true:
     * FileUtils.isSubDirectory(new File("C:/Users"), new File("C:/Users/someone"))
     * FileUtils.isSubDirectory(new File("C:/Users"), new File("C:/Users/someone/Desktop"))
     * <p/>
     * And this is false:
     * FileUtils.isSubDirectory(new File("C:/Users"), new File("C:/Windows"))
     * <p/>
     * Each directory of 'child' is walked up none-recursively using File#getParentFile()
     * and the walk terminates when we either find 'parent' or when we've walked all the
     * way up to the root directory.  If we have found 'parent' we return true, false
     * otherwise.
     *
     * @param parent The parent directory.
     * @param child  The putative (sub+) child directory.
     * @return true if 'child' is in fact some sort of child directory of 'parent',
     * otherwise false.
     * @throws IOException If an IO exception occurs when resolving their canonical names.
     */
    public static boolean isSubDirectory(File parent, File child)
            throws IOException {
        // Canonical paths resolve ".." and links before comparing, and a directory counts as a
        // subdirectory of itself.
        parent = parent.getCanonicalFile();
        child = child.getCanonicalFile();

        File onUp = child;
        while (onUp != null) {
            if (parent.equals(onUp)) {
                return true;
            }
            onUp = onUp.getParentFile();
        }
        return false;
    }
}
