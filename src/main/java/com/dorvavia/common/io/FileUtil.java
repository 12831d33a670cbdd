package com.dorvavia.common.io;

import com.dorvavia.common.logging.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtil {
    private final static Logger LOG = LogUtil.getLog();
    private final static String FILE_LOCK = "FILE_LOCK";
    public final static File FILES_ROOT = new File("/");
    /**
     * Copy buffer size, 64 KiB.
     */
    private final static int BUFSIZE = 65536;

    /**
     * Tries to remove a directory and all of its subdirectories and files. If a file cannot be removed
     * for some reason an IOException is thrown.
     * @param directory The directory to remove
     * @throws IOException
     */
    public static void removeDirectoryRecursively(File directory)
        throws IOException {
        // A missing directory is a no-op rather than an error.
        if (directory.exists()) {
            File[] files = directory.listFiles();

            for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
                File currentFile = files[fileIndex];

                // Subdirectories are emptied first because a directory can only be deleted once it
                // is empty.
                if (currentFile.isDirectory()) {
                    removeDirectoryRecursively(currentFile);
                } else if (!currentFile.delete() && currentFile.exists()) {
                    throw new IOException("Couldn't remove " + currentFile.getPath());
                }
            }

            if (!directory.delete() && directory.exists()) {
                throw new IOException("Couldn't remove " + directory.getPath());
            }

        }
    }

    public static File assertExists(File file)
        throws FileNotFoundException, IOException {
        if(!file.exists()) {
            throw new FileNotFoundException(file.toString());
        }
        return file;
    }

    /**
     * Creates missing parent directories, then an empty file; a path with no parent skips mkdirs.
     * An existing file is left untouched.
     */
    public static File ensureExists(File file)
        throws IOException {
        if(!file.exists()) {
            File directory = file.getParentFile();
            if(directory != null) {
                directory.mkdirs();
            }
            file.createNewFile();
        }
        return file;
    }


    /**
     * Reading a missing file creates it empty first, so the stream then yields no bytes instead of
     * throwing FileNotFoundException.
     */
    public static BufferedInputStream readFromFile(File file)
        throws IOException {
        return new BufferedInputStream(
                new FileInputStream(ensureExists(file)));
    }

    /**
     * Truncates an existing file; appendToFile keeps its content and writes after it.
     */
    public static BufferedOutputStream createFile(File file)
        throws IOException {
        return new BufferedOutputStream(
                new FileOutputStream(ensureExists(file), false));
    }
    public static BufferedOutputStream appendToFile(File file)
        throws IOException {
        return new BufferedOutputStream(
                new FileOutputStream(ensureExists(file), true));
    }

    public static void close(RandomAccessFile file) {
        try {
             file.close();
        }
        catch(IOException logOnly) {
             LOG.log(Level.WARNING, "Unable to close file.", logOnly);
        }
    }

    public static File createTempDir(String prefix, String suffix)
        throws IOException {
        // A temp file reserves a unique name, which is then replaced by a directory of the same
        // name.
        File file = createTempFile(prefix, suffix);
        file.delete();
        file.mkdirs();
        return file;
    }

    public static File createTempFile(String prefix, String suffix)
        throws IOException {
        return File.createTempFile(prefix, suffix);
    }

    public static long touch(File file) throws IOException {
        long time = System.currentTimeMillis();
        ensureExists(file).setLastModified(time);
        // Returns the time the file system stored, which may be coarser than the millisecond time
        // requested.
        return file.lastModified();
    }

    /**
     * Try to lock the file containing methods that either succeds
     * or fails, saving the worst what can happend is that a user
     * that use this library accidently writes to a given file.
     * If an error happens during locking it is therefor not
     * recoverable.
     *
     * @param file
     * @param channel
     * @throws IOException
     */
    public static FileLock tryLock(File file, FileChannel channel)
        throws IOException {
        // The canonical path keys the in-JVM marker, so different paths to one file map to the
        // same property.
        String lockProperty = FILE_LOCK + "|" + file.getCanonicalPath();
        String currentThreadName = Thread.currentThread().getName();
        try {
            // Holding the System.class monitor makes the property check, the channel lock and the
            // property set one step against releaseLock and other callers.
            synchronized( System.class ) {
                String lock = System.getProperty(lockProperty);
                // A present property means another thread in this JVM holds the lock.
                // FileChannel.tryLock itself also throws OverlappingFileLockException for a lock
                // held in this JVM; both are rewrapped below.
                if(lock != null) {
                        /*
                         * "if" is preferred over exception throw since it
                         * is more easily catched given current implementation
                         */
                    throw new OverlappingFileLockException();
                }
                FileLock fileLock = channel.tryLock();
                // tryLock returns null when another process holds the lock.
                if(fileLock == null) {
                        /*
                         * "if" again, more easily catched and
                         * since thrown at same place alla to "if" above
                         */
                    throw new IOException(file + " is in use by another jvm");
                }
                // The value records the holding thread's name; only the property's presence is
                // checked.
                System.setProperty(lockProperty, currentThreadName);
                return fileLock;
            }
        }
        /*
         * Catched to give a better description when it happens in same jvm
         */
        catch(OverlappingFileLockException catched) {
            throw new IOException(file + " is in use by another thread " +
                         "and can not be locked by thread '" +
                         currentThreadName + "'");
        }
    }

    public static void releaseLock(File file, FileLock lock)
        throws IOException {
        synchronized( System.class ) {
            String lockProperty = FILE_LOCK + "|" + file.getCanonicalPath();
            // The marker is removed before the channel lock is released, so it is cleared even if
            // release throws.
            System.getProperties().remove(lockProperty);
        }

        /*
         * just release the channel, it is probably bad anyway
         */
        try {
            lock.release();
        }catch(ClosedChannelException ignore) {}
    }

    /**
     * Finds all files in a specified directory that are accepted by
     * the given filter.
     *
     * @param root The root directory wherein to look for files
     * matching the filter
     * @param filter filter to use for filtering
     * @param scanAllDirectories indicates if only top level directories
     * or all subdirectories should be scanned
     *
     * @return the found files, possibly null
     */
    public static Iterator<File> findFiles(File root,
                                           FileFilter filter,
                                           boolean scanAllDirectories) {
        // A null root yields null rather than an empty iterator, so callers must check the result.
        if(root == null) {
            return null;
        } else {
            return new DirectoryScanner(root, filter, scanAllDirectories);
        }
    }

    /**
     * Strip file extension, e.g. /path/index.ext returns /path/index
     *
     * @param name A possibly null filename or path.
     */
    public static String stripFileExtension(String name) {
        if(name == null) {
            return null;
        } else {
            // Only the last dot counts, even one inside a directory name: a.b/c becomes a. A
            // leading dot, as in .profile, yields an empty string.
            int extIdx = name.lastIndexOf(".");

            return extIdx >= 0 ? name.substring(0, extIdx) : name;
        }
    }

    /** Separator agnostic way to get the directory name for a file. */
    public static String getDirName(String filePath,
                                    String fileSeparator) {
        int dirIndex = filePath.lastIndexOf(fileSeparator);

        // A path without the separator has no directory and yields an empty string. With "/",
        // a/b/c gives a/b.
        return dirIndex > -1 ? filePath.substring(0, dirIndex) : "";
    }

    /** Separator agnostic way to get the file name for a file. */
    public static String getFileName(String filePath,
                                     String fileSeparator) {
        int dirIndex = filePath.lastIndexOf(fileSeparator);

        // When found, dirIndex is always below the length, so a trailing separator yields an empty
        // name; with no separator the whole path is the name.
        return dirIndex > -1 && dirIndex < filePath.length()
        ? filePath.substring(dirIndex + 1)
        : filePath;
    }

    /**
     * Recurses a directory and copies all files and directories to
     * the given target directory.
     * <br>
     * @param fromDir directory to copy files and directories from
     * @param toDir directory to copy files and directories to
     * @throws IOException if target directory can not be created or
     * if any exception occurs during copy operation.
     */
    public static void copyDirectoryRecursively(File fromDir, File toDir)
        throws IOException {
        // An existing target directory is reused, so files are merged into it and same-named files
        // are overwritten.
        if (!toDir.isDirectory()) {
            if (!toDir.mkdirs()) {
                throw new IOException("Failed to create directory " + toDir);
            }
        }
        String[] names = fromDir.list();
        int num = names.length;
        for (int i = 0; i < num; i++) {
          String name = names[i];
          File fromFile = new File(fromDir, name);
          File toFile = new File(toDir, name);
          if (fromFile.isDirectory())
            copyDirectoryRecursively(fromFile, toFile);
          else
            copyFile(fromFile, toFile);
        }
      }

    /**
     * A simple file copy operation
     * <br>
     * @param fromFile a single file to copy
     * @param toFile target file to copy
     * @throws IOException upon encountering any I/O related problems
     */
    public static void copyFile(File fromFile, File toFile)
        throws IOException {
        FileInputStream fis = new FileInputStream(fromFile);
        FileOutputStream fos = new FileOutputStream(toFile);
        byte[] buf = new byte[BUFSIZE];
        int i = 0;
        // read returns -1 at end of file; with a non-empty buffer it does not return 0.
        while ((i = fis.read(buf)) > 0) {
          fos.write(buf, 0, i);
        }
        fis.close();
        fos.close();
      }

    public final static FileFilter ACCEPTALL_FILTER =
        new FileFilter() {
            public boolean accept(File file) { return true; }
        };

    /**
     * A FileFilter that only accepts files.
     */
    public final static FileFilter FILE_FILTER =
        new FileFilter() {
            public boolean accept(File file) { return file.isFile(); }
        };

    /**
     * A FileFilter that only accepts directories.
     */
    public final static FileFilter DIRECTORY_FILTER =
        new FileFilter() {
            public boolean accept(File file) { return file.isDirectory(); }
        };

    public static class OrFilter
        implements FileFilter {
        private FileFilter _filter1, _filter2;
        public OrFilter(FileFilter filter1, FileFilter filter2) {
            _filter1 = filter1;
            _filter2 = filter2;
        }
        public boolean accept(File file) {
            // Short-circuits: the second filter runs only when the first rejects the file.
            return _filter1.accept(file) || _filter2.accept(file);
        }
    }

    public static class AndFilter
        implements FileFilter {
        private FileFilter _filter1, _filter2;
        public AndFilter(FileFilter filter1, FileFilter filter2) {
            _filter1 = filter1;
            _filter2 = filter2;
        }
        public boolean accept(File file) {
            // Short-circuits: the second filter runs only when the first accepts the file.
            return _filter1.accept(file) && _filter2.accept(file);
        }
    }
}
