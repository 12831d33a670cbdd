/*
 * Reads and writes zip data through streams: extract copies each accepted file entry of a
 * ZipInputStream into a target directory, and compressFiles writes the directly listed files of a
 * directory into a ZipOutputStream. The two iterators walk a ZipInputStream one entry ahead,
 * skipping entries the ZipFileFilter rejects. ZipFileEntryIterator buffers each entry's bytes, so
 * they stay readable after the stream moves on. The filter constants and the Or/And combinators
 * plug into extract and both iterators.
 */
package com.dorvavia.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** ZIP util methods. */
public class ZipUtil {
    /**
     * Extracts all file entries in given ZipStream to given target directory.
     * 
     * @param is
     *            Stream to be extracted. The stream will NOT be closed when
     *            operation is completed.
     * @param targetDir
     *            Target directory to where files from ZipStream will be
     *            extracted.
     * @param filter
     *            Filters which entries to be uncompressed (Null means unzip
     *            all).
     */
    public static void extract(ZipInputStream is, File targetDir,
            ZipFileFilter filter) throws IOException {
        if ((is == null) || (targetDir == null)) {
            throw new IllegalArgumentException("Both zip stream and target "
                    + "directory has to be specified.");
        }

        if (filter == null) {
            filter = ACCEPTALL_FILTER;
        }

        // The canonical target path gets a trailing separator so that the prefix test below
        // matches whole directory names only: with target /tmp/out, a file resolving to
        // /tmp/outside/x fails the test against "/tmp/out/".
        String targetPath = targetDir.getCanonicalPath();

        if (!targetPath.endsWith(File.separator)) {
            targetPath = targetPath + File.separator;
        }

        ZipEntry entry;

        while ((entry = is.getNextEntry()) != null) {
            // Directory entries are never written; the folders needed by a file are created from
            // its parent path below.
            if (!entry.isDirectory() && filter.accept(entry)) {
                File targetFile = new File(targetDir, entry.getName());

                // Refuse entries that would end up outside the target directory
                if (!targetFile.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside target directory: "
                            + entry.getName());
                }

                targetFile.getParentFile().mkdirs();

                OutputStream os = new FileOutputStream(targetFile);

                // ZipInputStream reports end of stream at the end of the current entry, so this
                // copies exactly one entry's bytes and leaves the zip stream open for
                // getNextEntry.
                StreamUtil.connect(is, os);
                StreamUtil.close(os);
            }
        }
    }

    /**
     * Compresses given directory to given zip stream.
     */
    public static void compressFiles(ZipOutputStream os, String zipPath,
            File sourceDir, FileFilter filter) throws IOException {
        if ((os == null) || (sourceDir == null)) {
            throw new IllegalArgumentException("Both zip stream and source "
                    + "directory has to be specified.");
        }

        if (zipPath == null) {
            zipPath = "";
        }

        // A non-empty prefix is made to end in "/", so zipPath "docs" and file "a.txt" give the
        // entry "docs/a.txt"; an empty prefix puts files at the zip root.
        if (zipPath != null && zipPath.length() > 0
                && !zipPath.endsWith("/")) {
            zipPath = zipPath + "/";
        }

        if (filter == null) {
            filter = FileUtil.ACCEPTALL_FILTER;
        }

        // Only the files listed directly in sourceDir are added; subdirectories are not descended
        // into.
        for (File file : sourceDir.listFiles(filter)) {
            ZipEntry entry = new ZipEntry(zipPath + file.getName());

            // putNextEntry closes any entry still open, so no closeEntry call is needed between
            // files.
            os.putNextEntry(entry);

            InputStream is = new FileInputStream(file);

            StreamUtil.connect(is, os);
            StreamUtil.close(is);
        }
    }

    /**
     * Zip file entry. Contains both meta data and file data.
     */
    public static class ZipFileEntry {
        private final ZipEntry _metaData;

        private final byte[] _fileData;

        public ZipFileEntry(ZipEntry entry, InputStream inputFileStream)
                throws IOException {
            // The entry's data is copied fully into memory here, because the shared zip stream has
            // moved past it by the time a caller receives this object.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            StreamUtil.connect(inputFileStream, buffer);

            _fileData = buffer.toByteArray();
            _metaData = entry;
        }

        public ZipEntry getZipEntry() {
            return _metaData;
        }

        public InputStream getFileData() {
            // Each call wraps the same byte array in a new stream, so the data can be read more
            // than once.
            return new ByteArrayInputStream(_fileData);
        }
    }

    public static class ZipEntryIterator implements Iterator {
        protected final ZipInputStream _zipStream;

        protected final ZipFileFilter _filter;

        protected Object _nextEntry;

        public ZipEntryIterator(ZipInputStream zipStream, ZipFileFilter filter) {
            _zipStream = zipStream;
            _filter = (filter == null) ? ZipUtil.ACCEPTALL_FILTER : filter;
            // The first accepted entry is loaded here, which makes hasNext a plain null check; a
            // subclass override of loadNext runs during this call and may rely only on fields
            // already assigned above.
            _nextEntry = loadNext();
        }

        @Override
        public boolean hasNext() {
            return (_nextEntry != null);
        }

        @Override
        public Object next() {
            if (_nextEntry == null) {
                throw new NoSuchElementException("No more elements");
            }

            Object currentEntry = _nextEntry;

            // Prefetching advances the zip stream past the returned entry, so its data can no
            // longer be read from _zipStream after next returns.
            _nextEntry = loadNext();

            return currentEntry;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        protected Object loadNext() {
            try {
                ZipEntry entry = _zipStream.getNextEntry();

                while ((entry != null) && !_filter.accept(entry)) {
                    entry = _zipStream.getNextEntry();
                }

                return entry;
            } catch (IOException ioe) {
                // Iterator methods cannot throw checked exceptions, so read failures are rethrown
                // as unchecked.
                throw new RuntimeIOException("Unable to read jar file!", ioe);
            }
        }
    }

    public static class ZipFileEntryIterator extends ZipEntryIterator {
        public ZipFileEntryIterator(ZipInputStream zipStream, ZipFileFilter filter) {
            super(zipStream, filter);
        }

        @Override
        protected Object loadNext() {
            ZipEntry entry = (ZipEntry) super.loadNext();

            try {
                // The entry's bytes are buffered before the next getNextEntry call, which is what
                // makes them readable later through getFileData.
                return (entry != null) ? new ZipFileEntry(entry, _zipStream)
                        : null;
            } catch (IOException ioe) {
                throw new RuntimeIOException("Unable to read file '" + entry
                        + "' from jar", ioe);
            }
        }
    }

    /** Accepts all ZipEntries */
    public final static ZipFileFilter ACCEPTALL_FILTER = new ZipFileFilter() {
        @Override
        public boolean accept(ZipEntry file) {
            return true;
        }
    };

    /** Accepts only file ZipEntries */
    public final static ZipFileFilter FILE_FILTER = new ZipFileFilter() {
        @Override
        public boolean accept(ZipEntry file) {
            return !file.isDirectory();
        }
    };

    /** Accepts only directory ZipEntries */
    public final static ZipFileFilter DIRECTORY_FILTER = new ZipFileFilter() {
        @Override
        public boolean accept(ZipEntry file) {
            return file.isDirectory();
        }
    };

    /** Or-combines two filters. */
    public static class OrFilter implements ZipFileFilter {
        private ZipFileFilter _filter1;

        private ZipFileFilter _filter2;

        public OrFilter(ZipFileFilter filter1, ZipFileFilter filter2) {
            _filter1 = filter1;
            _filter2 = filter2;
        }

        @Override
        public boolean accept(ZipEntry file) {
            // Short-circuits: the second filter is consulted only when the first rejects the
            // entry.
            return (_filter1.accept(file) || _filter2.accept(file));
        }
    }

    /** And-combines two filters. */
    public static class AndFilter implements ZipFileFilter {
        private ZipFileFilter _filter1;

        private ZipFileFilter _filter2;

        public AndFilter(ZipFileFilter filter1, ZipFileFilter filter2) {
            _filter1 = filter1;
            _filter2 = filter2;
        }

        @Override
        public boolean accept(ZipEntry file) {
            // Short-circuits: the second filter is consulted only when the first accepts the
            // entry.
            return (_filter1.accept(file) && _filter2.accept(file));
        }
    }
}
