/*
 * Implements the FileService operations once, over abstract storage primitives (readFile,
 * writeFile, deleteFile, existsFile, touchFile, getFileInfo, createNewURI) that subclasses supply.
 * Each public call parses its string URI, delegates to a primitive and updates counters and
 * latest-hit, miss, upload and removal fields. FileServiceStatisticsBean reads those fields live
 * from the enclosing instance. Uploads either allocate a fresh URI or build one from an encoded
 * path, stream the data through writeFile and then call the fileSaved hook. Static helpers build
 * zero-padded directory paths from numbers and percent-escape non-ASCII bytes.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileServiceStatistics;
import com.dorvavia.service.cm.standard.file.StdFileInfo;
import com.dorvavia.service.cm.standard.storage.CMSStorageIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/*-----------------------------------------------------------------------

  file service abstract, common stuff like counters and latestX

-----------------------------------------------------------------------*/
public abstract class FileServiceAbstract implements ExtendedFileService {

    /**
     * Digits per directory chunk in createFilePath; with 2, the number 12345 is padded to 012345
     * before splitting.
     */
    public static final int ID_LOG_MOD_SIZE = 2;
    protected final URI IDFILE;

    /**
     * These counters and latest fields are plain fields with no synchronization of their own. Each
     * Cnt counts calls, and the Success and Fail pairs split them by outcome.
     */
    protected long uploadCnt;
    protected long uploadSuccessCnt;
    protected long uploadFailCnt;
    protected long getFileCnt;
    protected long getFileSuccessCnt;
    protected long getFileFailCnt;
    protected long getFileInfoCnt;
    protected long getFileInfoSuccessCnt;
    protected long getFileInfoFailCnt;
    protected long removeFileCnt;
    protected long removeFileSuccessCnt;
    protected long removeFileFailCnt;
    protected URI latestUploaded;
    protected String latestHit;
    protected String latestMiss;
    protected String latestRemoved;
    /**
     * Stays null until setFilenameEncoding is called, and then encodePath leaves non-ASCII
     * characters as they are.
     */
    private FilenameEncoding filenameEncoding;

    public FileServiceAbstract() {
        try {
            // URISyntaxException is checked, so it is rethrown unchecked to keep the constructor
            // free of a throws clause.
            IDFILE = new URI(".nextid");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static URI makeURI(String scheme, String host, String path)
            throws URISyntaxException {
        // The multi-argument URI constructor rejects a non-empty path without a leading slash when
        // a host is given, so "a/b" becomes "/a/b".
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return new URI(scheme, host, path, null);
    }

    @Override
    public FileInfo getFileInfo(String uri, CMSubject caller)
            throws CMSServerException, CMSSecurityException {
        try {
            // Counted before parsing, so an invalid URI adds to both the total and the fail count.
            getFileInfoCnt++;

            URI uriProper;
            try {
                uriProper = new URI(uri);
            } catch (URISyntaxException e) {
                getFileInfoFailCnt++;
                throw new CMSServerException(50000, "invalid uri", e);
            }

            // A miss returns null rather than throwing; an IOException from existsFile or the
            // getFileInfo primitive becomes CMSStorageIOException.
            if (!existsFile(uriProper)) {
                getFileInfoFailCnt++;
                latestMiss = uri;
                return null;
            }

            getFileInfoSuccessCnt++;
            latestHit = uri;

            return getFileInfo(uriProper);

        } catch (IOException io) {
            throw new CMSStorageIOException("Couldn't get file info", io);
        }
    }


    @Override
    public FileInfo[] getFileInfos(String[] uris, CMSubject caller) throws CMSServerException, CMSSecurityException {
        // The result is index-aligned with uris, with null for each missing file; the first
        // invalid URI aborts the whole call, and every element also updates the file-info
        // counters.
        FileInfo[] result = new FileInfo[uris.length];

        for (int i = 0; i < uris.length; i++) {
            result[i] = getFileInfo(uris[i], caller);
        }

        return result;
    }

    @Override
    public InputStream getFile(String uri, CMSubject caller) throws CMSServerException, CMSSecurityException {

        getFileCnt++;

        URI uriProper;
        try {
            uriProper = new URI(uri);
        } catch (URISyntaxException e) {
            getFileFailCnt++;
            throw new CMSServerException(50000, "invalid uri", e);
        }

        try {
            // A null stream from readFile is counted as a miss, just like a read failure.
            InputStream is = readFile(uriProper);
            if (is != null) {
                getFileSuccessCnt++;
                latestHit = uri;
            } else {
                getFileFailCnt++;
                latestMiss = uri;
            }
            return is;
        } catch (IOException io) {
            getFileFailCnt++;
            latestMiss = uri;
            // a read failure is reported as a missing file
            return null;
        }
    }


    /**
     * Encode path into correct URI encoding from CM5-ENV filename encoding
     */
    protected String encodePath(String path) {
        if (path == null) {
            return null;
        }

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        // Only ASCII mode escapes, for example "/café" becomes "/caf%c3%a9"; any other setting
        // returns the slash-prefixed path unchanged.
        if (filenameEncoding== FilenameEncoding.ASCII) {
            return encodeNonAsciiCharacters(path);
        }

        return path;
    }


    /**
     * path:
     * 	a leading "/" is added when missing, since java.net.URI would otherwise
     * 	not parse the path as such
     */
    @Override
    public FileInfo uploadFile(String scheme, String host, String path, InputStream data, String mimeType, CMSubject caller) throws CMSServerException, CMSSecurityException {

        uploadCnt++;

        // 1- check path
        // 2- if null path then create new path else makeURI
        // 3- uploadFile (URI version)

        URI uriProper;

        try {
            // With no path, createNewURI allocates a fresh name from scheme and host; a
            // URISyntaxException it throws falls to the outer catch.
            if (path == null) {
                try {
                    uriProper = createNewURI(scheme, host);
                } catch (IOException io) {
                    uploadFailCnt++;
                    throw new CMSServerException(50000, "fatal: cannot allcate new file name", io);
                }
            } else {
                // The path is slash-prefixed and, in ASCII mode, escaped before makeURI parses it.
                path = encodePath(path);
                uriProper = makeURI(scheme, host, path);
            }
        } catch (URISyntaxException e) {
            uploadFailCnt++;
            throw new CMSServerException(50000, "invalid uri", e);
        }

        return uploadFile(uriProper, data, mimeType, caller);
    }


    /**
     * Counts only success or failure; the total is counted by the public overload, so a direct
     * call leaves uploadCnt unchanged.
     */
    protected FileInfo uploadFile(URI uri, InputStream data, String mimeType, CMSubject caller) throws CMSServerException, CMSSecurityException {

        try {

            OutputStream fos = writeFile(uri);

            // Copies in 1 MiB chunks (1 << 20 bytes) until read returns -1. The output stream is
            // closed in finally even when copying fails, while the input stream is left open for
            // the caller.
            byte[] buf = new byte[1 << 20];
            int n;

            try {
                while ((n = data.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                }
            } finally {
                fos.close();
            }

            // fileSaved runs only after the stream is closed, so the hook sees the whole file; an
            // IOException from it or from getFileInfo still counts as a failed upload.
            fileSaved(uri, mimeType);

            uploadSuccessCnt++;
            latestUploaded = uri;

            return getFileInfo(uri);

        } catch (IOException io) {
            uploadFailCnt++;
            throw new CMSServerException(50000, "file upload failed " + uri, io);
        }
    }

    @Override
    public FileInfo removeFile(String uri, CMSubject caller)
            throws CMSServerException, CMSSecurityException {

        removeFileCnt++;

        // The lookup also counts as a file-info hit or miss. A missing file is counted as a
        // successful removal, and null is returned.
        FileInfo fi = getFileInfo(uri, caller);

        if (fi != null) {
            URI uriProper;

            try {
                uriProper = new URI(uri);

            } catch (URISyntaxException e) {
                removeFileFailCnt++;
                throw new CMSServerException(50000, "invalid uri", e);
            }

            // Success is recorded before deleteFile runs; the earlier info is returned only when
            // deleteFile reports true, and null otherwise.
            removeFileSuccessCnt++;
            latestRemoved = uri;

            try {
                return deleteFile(uriProper, true) ? fi : null;
            } catch (IOException io) {
                throw new CMSStorageIOException("Couldn't remove file", io);
            }
        }

        removeFileSuccessCnt++;
        latestRemoved = uri;

        return fi;
    }

    @Override
    public FileInfo touchFile(String uri, CMSubject caller) throws CMSServerException, CMSSecurityException {
        // The lookup counts as a file-info hit or miss; a missing file returns null without
        // touching storage.
        FileInfo fi = getFileInfo(uri, caller);
        if (fi == null) {
            return null;
        } else {
            // The returned info is built here rather than re-read: it copies URI, length, checksum
            // and creation time, and sets both trailing time arguments to the same current time
            // that is passed to the touch primitive.
            long now = System.currentTimeMillis();
            StdFileInfo fiMod = new StdFileInfo(fi.getURI(), null, fi.getLength(), fi.getChecksum(), fi.getCreationTime(),
                            now, now);
            URI uriProper;
            try   {
                uriProper = new URI(uri);
            } catch (URISyntaxException e) {
                throw new CMSServerException(50000, "invalid uri", e);
            }
            try {
                touchFile(uriProper, now);
            } catch (IOException io) {
                throw new CMSStorageIOException("Couldn't touch file", io);
            }
            return fiMod;
        }
    }

    public long getUploadCnt() {
        return uploadCnt;
    }

    public long getUploadSuccessCnt() {
        return uploadSuccessCnt;
    }

    public long getUploadFailCnt() {
        return uploadFailCnt;
    }

    public long getGetFileCnt() {
        return getFileCnt;
    }

    public long getGetFileSuccessCnt() {
        return getFileSuccessCnt;
    }

    public long getGetFileFailCnt() {
        return getFileFailCnt;
    }

    public long getGetFileInfoCnt() {
        return getFileInfoCnt;
    }

    public long getGetFileInfoSuccessCnt() {
        return getFileInfoSuccessCnt;
    }

    public long getGetFileInfoFailCnt() {
        return getFileInfoFailCnt;
    }

    public long getRemoveFileCnt() {
        return removeFileCnt;
    }

    public long getRemoveFileSuccessCnt() {
        return removeFileSuccessCnt;
    }

    public long getRemoveFileFailCnt() {
        return removeFileFailCnt;
    }

    public FileServiceStatistics getStatisticsBean() {
        // Each call returns a new inner-class view that copies nothing, so its getters show the
        // current counter values.
        return new FileServiceStatisticsBean();
    }

    // fswrapper api ##################################################################################

    protected abstract InputStream readFile(URI uri)
            throws IOException;

    protected abstract OutputStream writeFile(URI uri)
            throws IOException;

    protected abstract boolean deleteFile(URI uri, boolean performFullDelete)
            throws IOException;

    protected abstract boolean existsFile(URI uri)
            throws IOException;

    protected abstract void touchFile(URI uri, long now)
            throws IOException;

    protected abstract FileInfo getFileInfo(URI uri)
            throws IOException;

    protected abstract URI createNewURI(String scheme, String host)
            throws IOException, URISyntaxException;
    // encapsulating stuff: not in fswrapper

    protected void fileSaved(URI uri, String mimeType)
            throws IOException {
    }

    public static String createFilePath(int minor, String separator) {
        return createFilePath(minor, separator, ID_LOG_MOD_SIZE);
    }

    public static String createFilePath(int minor, String separator, int logModSize) {
        String minorString = Integer.toString(minor);
        // Rounds the digit count up to a multiple of logModSize: for 12345 with 2, (5 + 1) / 2 * 2
        // = 6, so one '0' of padding gives "012345".
        int length = (minorString.length() + (logModSize-1)) / logModSize * logModSize;
        char[] padding = new char[length - minorString.length()];
        for (int c = 0; c < padding.length; c++) {
            padding[c] = '0';
        }

        StringBuffer minorStrBuf = new StringBuffer(length);
        minorStrBuf.append(padding).append(minorString);

        StringBuffer buf = new StringBuffer();
        // The prefix is "c" followed by the padded length, for example "c6".
        buf.append("c");
        buf.append(length);

        // one directory level per logModSize-digit chunk of the zero-padded number,
        // leaving out the last chunk
        for (int c = logModSize; c < length; c += logModSize) {
            // For "012345" with separator "/", the loop runs at c = 2 and 4 and appends "/01" and
            // "/23", giving "c6/01/23". For 7, the padded "07" gives just "c2".
            buf.append(separator);
            buf.append(minorStrBuf.substring(c-logModSize, c));
        }
        return buf.toString();
    }

    public void setFilenameEncoding(FilenameEncoding filenameEncoding) {
        this.filenameEncoding = filenameEncoding;
    }

    /**
     * Percent-escapes every non-ASCII byte of the UTF-8 encoded text; ASCII characters are kept as they are.
     * Input that is already escaped is not handled specially.
     */
    static String encodeNonAsciiCharacters(String text) {
        // Works on UTF-8 bytes, so one non-ASCII character can yield several escapes; for example
        // "é" gives "%c3%a9".
        ByteBuffer bytes = Charset.forName("UTF-8").encode(text);

        StringBuilder encoded = new StringBuilder();
        while (bytes.hasRemaining()) {
            int b = (bytes.get() & 0xff);
            if (b >= 128)
                appendEscaped(encoded, (byte) b);
            else
                encoded.append(((char) b));
        }

        return encoded.toString();
    }

    private static void appendEscaped(StringBuilder encoded, byte b) {
        encoded.append('%');
        // Only bytes 0x80 to 0xff reach this, so toHexString always yields two lowercase digits.
        encoded.append(Integer.toHexString(b & 0xFF));
    }

    public class FileServiceStatisticsBean implements FileServiceStatistics {
        @Override
        public long getSuccessfulUploadCount() {
            return uploadSuccessCnt;
        }

        @Override
        public long getSuccessfulRemoveCount() {
            return removeFileSuccessCnt;
        }

        @Override
        public long getHits() {
            // Hits and misses combine getFile and getFileInfo outcomes, so the lookups done by
            // removeFile and touchFile are counted here too.
            return getFileSuccessCnt + getFileInfoSuccessCnt;
        }

        @Override
        public long getMisses() {
            return getFileFailCnt + getFileInfoFailCnt;
        }

        @Override
        public int getHitPercentage() {
            // With 3 hits and 1 miss, 100 / 4 = 25, times 3 gives 75. With no lookups, 100f / 0 is
            // infinity and times 0 gives NaN, which Math.round turns into 0.
            return Math.round((100f / (getHits() + getMisses())) * getHits());
        }

        @Override
        public String getLatestHit() {
            return latestHit;
        }

        @Override
        public String getLatestMiss() {
            return latestMiss;
        }

        @Override
        public String getLatestUploaded() {
            return latestUploaded != null ? latestUploaded.toString() : null;
        }

        @Override
        public String getLatestRemoved() {
            return latestRemoved;
        }
    }
}
