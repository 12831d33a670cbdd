/*
 * Stores and serves files under one storage directory, mapping a URI's host and path onto a file
 * path beneath it. getFileInfo, getFile, uploadFile and removeFile all build that path through
 * resolveFilePath, which combines encodePath, makeFilePath and toSystem and then rejects any '..'
 * segment. An upload without a path gets one from createNewPath, which advances an int counter
 * kept in a file inside the storage directory. FileInfo values are rebuilt from the file system on
 * each call, and nothing is cached in memory.
 */
package com.dorvavia.examples.tinyservice.cm.file;

import com.dorvavia.examples.tinyservice.cm.content.TinyPersistentStorage;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.standard.file.StdFileInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class TinyFileService implements FileService {
    /**
     * Root for every stored file; makeFilePath joins it to a store path that always starts with a
     * separator, so a trailing separator here would give a doubled one.
     */
    protected String storageDir;

    /**
     * Counter file inside storageDir holding one int written by DataOutputStream, read and
     * rewritten by createNewPath.
     */
    protected final String IDFILE = ".nextid";

    public TinyFileService(String storageDir) {
        this.storageDir = storageDir;
    }

    protected String toString(URI uri) {
        return uri.toString();
    }

    /**
     * encodePath and createNewPath both give a path starting with '/', which this URI constructor
     * requires whenever a scheme is given.
     */
    protected URI makeURI(String scheme, String host, String path) throws URISyntaxException {
        return new URI(scheme, host, path, null);
    }

    /**
     * @see com.dorvavia.service.cm.api.file.FileService#getFileInfo(java.lang.String, com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public FileInfo getFileInfo(String uri, CMSubject subject) throws CMSServerException, CMSSecurityException {
        URI uriProper;
        try {
            uriProper = new URI(uri);
        } catch (URISyntaxException e) {
            throw new CMSServerException(50000, "invalid uri", e);
        }
        // Only host and path of the URI pick the file; scheme, query and fragment play no part.
        String filePath = resolveFilePath(uriProper.getHost(), uriProper.getPath());
        File file = new File(filePath);
        // A missing file yields null rather than an exception, which removeFile and getFileInfos
        // pass on.
        if (!file.exists()) {
            return null;
        }
        // The checksum is an unfilled 16-byte array and the mime type is null; only length and
        // times come from the file.
        byte[] checksum = new byte[16];
        long length = file.length();
        long modifiedTime = file.lastModified();
        // Only a last-modified time is read here, so it doubles as creation time; -1 marks the
        // access time as unknown.
        long creationTime = modifiedTime;
        long accessTime = -1;
        FileInfo fi =
                new StdFileInfo(toString(uriProper), null,
                        length, checksum, creationTime, modifiedTime, accessTime);
        return fi;
    }

    /**
     * @see com.dorvavia.service.cm.api.file.FileService#getFileInfos(java.lang.String[], com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public FileInfo[] getFileInfos(String[] uris, CMSubject subject) throws CMSServerException, CMSSecurityException {
        // Results line up with the input by index; a bad URI or '..' path in any entry throws, and
        // no partial array is returned.
        FileInfo[] result = new FileInfo[uris.length];
        for (int i = 0; i < uris.length; i++) {
            result[i] = getFileInfo(uris[i], subject);
        }
        return result;
    }

    /**
     * @see com.dorvavia.service.cm.api.file.FileService#getFile(java.lang.String, com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public InputStream getFile(String uri, CMSubject subject) throws CMSServerException, CMSSecurityException {
        URI uriProper;
        try {
            uriProper = new URI(uri);
        } catch (URISyntaxException e) {
            throw new CMSServerException(50000, "invalid uri", e);
        }
        try {
            // The caller owns the returned stream and must close it; a missing file arrives as
            // FileNotFoundException and is wrapped.
            String filePath = resolveFilePath(uriProper.getHost(), uriProper.getPath());
            FileInputStream fis = new FileInputStream(filePath);
            return fis;
        } catch (IOException e) {
            throw new CMSServerException(50000, "File open failed: " + uri, e);
        }
    }

    /**
     * Generates a new path for uploads that do not supply one, using a
     * counter persisted in the storage directory.
     */
    protected synchronized String createNewPath() throws IOException {
        // Stays 0 while the counter file does not exist, so the first generated name uses id 0 and
        // the file then holds 1.
        int id = 0;
        String path = storageDir + File.separator + IDFILE;
        try {
            // A failed read is tolerated only when the file is absent; an existing file that is
            // short or unreadable is rethrown rather than restarting at 0.
            DataInputStream dis = new DataInputStream(new FileInputStream(path));
            id = dis.readInt();
            dis.close();
        } catch (IOException e) {
            if (new File(path).exists()) {
                throw e;
            }
        }
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(path));
            // The next id is stored before the path is returned, and the synchronized method keeps
            // read and write together within this instance.
            dos.writeInt(id + 1);
            dos.close();
        } catch (IOException e) {
            throw e;
        }
        // For example id 7 gives "/" + makePath(7, "/") + "/7.dat", the directory part coming from
        // TinyPersistentStorage.
        path = "/" + TinyPersistentStorage.makePath(id, "/") + "/" + (id) + ".dat";
        return path;
    }

    /**
     * Translate the path given by client in upload to a path in uri.@see
     * #makeFilePath for translation to a file system path to store the file in.
     */
    protected String encodePath(String p) {
        // Null passes through; "a/b.txt" becomes "/a/b.txt" and "/a/b.txt" stays as is.
        if (p == null) {
            return null;
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        return p;
    }

    protected String toSystem(String uriPath) {
        if (File.separator.equals("/")) {
            return uriPath;
        }
        return uriPath.replace('/', '\\');
    }

    /**
     * Example with storageDir "/data": host "h" and path "a/b.txt" give "/h/a/b.txt" and then
     * "/data/h/a/b.txt"; a null host gives "/data/a/b.txt".
     */
    protected String makeFilePath(String host, String path) {
        path = encodePath(path);
        String storePath;
        if (host == null) {
            storePath = path;
        } else {
            storePath = host + path;
        }
        // Only matters when a host is present, since encodePath already gave the path a leading
        // slash.
        if (!storePath.startsWith("/")) {
            storePath = "/" + storePath;
        }
        return storageDir + toSystem(storePath);
    }

    private String resolveFilePath(String host, String path) throws CMSServerException {
        String filePath = makeFilePath(host, path);
        // Only the part after storageDir is checked.
        String storePath = filePath.substring(storageDir.length());
        // Splits on both slash and backslash, so "/x/../y" yields segments "", "x", "..", "y" and
        // the call fails.
        for (String segment : storePath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                throw new CMSServerException(50000, "invalid path",
                        new IllegalArgumentException("invalid path: " + path));
            }
        }
        return filePath;
    }

    /**
     * @see com.dorvavia.service.cm.api.file.FileService#uploadFile(java.lang.String, java.lang.String, java.lang.String,
     *      java.io.InputStream, java.lang.String, com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public FileInfo uploadFile(String scheme, String host, String path, InputStream data, String mimeType,
            CMSubject subject) throws CMSServerException, CMSSecurityException {
        // A supplied path only gains a leading slash, and a file already at that location is
        // overwritten.
        if (path == null) {
            try {
                path = createNewPath();
            } catch (IOException e) {
                throw new CMSServerException(50000, "fatal: cannot allcate new file name", e);
            }
        } else {
            path = encodePath(path);
        }
        URI uriProper;
        try {
            // The URI is built before any write, so a malformed path fails without creating
            // directories or files.
            uriProper = makeURI(scheme, host, path);
        } catch (URISyntaxException e) {
            throw new CMSServerException(50000, "invalid uri", e);
        }
        String filePath = resolveFilePath(host, path);
        try {

            (new File(filePath)).getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(filePath);
            byte buf[] = new byte[1024 * 1024];
            while (true) {
                // Copies in 1 MiB chunks until read returns -1 at end of stream, or 0; the input
                // stream is left open for the caller to close.
                int n = data.read(buf);
                if (n <= 0) {
                    break;
                }
                fos.write(buf, 0, n);
            }
            fos.close();
            File file = new File(filePath);
            byte[] checksum = new byte[16];
            long length = file.length();
            // Creation time is the upload time, while the modified time is read back from the file
            // just written.
            long creationTime = System.currentTimeMillis();
            long modifiedTime = file.lastModified();
            long accessTime = -1;
            FileInfo fi =
                    new StdFileInfo(toString(uriProper), mimeType,
                            length, checksum, creationTime, modifiedTime, accessTime);
            return fi;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new CMSServerException(50000, "file upload failed " + filePath, ioe);
        }
    }

    /**
     * @see com.dorvavia.service.cm.api.file.FileService#removeFile(java.lang.String, com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public FileInfo removeFile(String uri, CMSubject subject) throws CMSServerException, CMSSecurityException {
        // Reading the info first lets the call return it after deletion and gives null for a
        // missing file.
        FileInfo fi = getFileInfo(uri, subject);
        if (fi == null) {
            return null;
        }
        URI uriProper;
        try {
            uriProper = new URI(uri);
        } catch (URISyntaxException e) {
            throw new CMSServerException(50000, "invalid uri", e);
        }
        String filePath = resolveFilePath(uriProper.getHost(), uriProper.getPath());
        File file = new File(filePath);
        // A failed delete returns null, the same result as a missing file.
        if (file.delete()) {
            return fi;
        } else {
            return null;
        }
    }
}
