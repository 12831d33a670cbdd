/*
 * Serves protected files with JAD-specific handling. A .jad file gets a cookie line with the user
 * id put in front of it, a .zip is built in memory from the .jad and .jar files of the same base
 * name, and any other file is served as the base class serves it. The base service method calls
 * getMimeType, then lookupFile, then copyFinished, and this class overrides all three. After a
 * .jad or .zip has been copied out, copyFinished stores a timestamp for that user under the
 * configured group, using the dispatcher that init saved.
 */
package com.dorvavia.user.server.jsp;

import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * This class adds JAD specific behavior to the FileService. All
 * JAD specific functionality is isolated in this class.
 */
@PublicApi
public class JadFileService extends FileService
{
    /** Not the best memory reuse of all times, but it is good
     * enough. */
    private static final int ZIP_COPYBUF_LEN = 65536;
    /**
     * Start of the line put before every served JAD, with the user id after it; for user id 42 the
     * line is "P-cookie: 42" plus a newline.
     */
    private static final String JAD_COOKIE_HEAD = "P-cookie: ";

    public static final String USER_GROUP = "userserver.group";
    public static final String USER_ATTRIBUTE = "userserver.attribute";

    /**
     * Keyed by getFileExt output, which keeps the dot. A missing extension gives null, so the base
     * service falls back to the servlet context type and then to application/octet-stream.
     */
    private final static HashMap mimeTypes;

    static
    {
        mimeTypes = new HashMap();
        mimeTypes.put( ".jad", "text/vnd.sun.j2me.app-descriptor" );
        mimeTypes.put( ".jar", "application/java-archive" );
        mimeTypes.put( ".wml", "text/vnd.wap.wml" );
        mimeTypes.put( ".zip", "application/zip" );
    }

    private transient ProtectedFileDispatcher dispatcher;
    /**
     * Per-thread ZIP output buffer that getZipOutBuf keeps for reuse across requests on the same
     * thread.
     */
    private transient DisposableThreadLocal localZipOutBuf = new DisposableThreadLocal();

    private String userGroup;
    private String userAttribute;

    public void init(ProtectedFileDispatcher dispatcher, ServletConfig config)
        throws ServletException
    {
        // Runs first, so a missing or invalid protected root fails before the group parameter is
        // checked.
        super.init(dispatcher, config);

        this.dispatcher = dispatcher;
        userGroup = config.getInitParameter(USER_GROUP);
        // Optional: when it is null, copyFinished writes only the per-file timestamp.
        userAttribute = config.getInitParameter(USER_ATTRIBUTE);

        if (userGroup == null) {
            throw new ServletException("Please set initparameter '" +
                                       USER_GROUP + "'");
        }
    }

    /** Currently supported mime types are zip, jad, wml and jar. */
    protected String getMimeType(String filePath)
    {
        String mimeType = (String)mimeTypes.get(getFileExt(filePath));

        return mimeType;
    }

    /** Either returns base superclass file stream variants or
     * dynamically generate:
     *
     * - JAD file (add user cookie)
     * - ZIP file (construct ZIP stream on the fly)
     *
     */
    protected InputStream lookupFile(String userId, String filePath)
        throws IOException
    {
        InputStream file = null;

        String ext = getFileExt(filePath);

        // The .zip is never read from disk: createZip builds it from baseName.jad and baseName.jar
        // next to it.
        if (".zip".equals(ext)) {
            file = createZip(userId, filePath);
        } else {
            file = super.lookupFile(userId, filePath);

            /* Now add cookie to JAD file*/
            if (".jad".equals(ext)) {
                // createJad reads the opened file stream to the end and closes it, then returns an
                // in-memory stream.
                file = createJad(userId, file);
            }
        }
        return file;
    }

    protected void copyFinished(String userId, String sessionKey, String filePath)
        throws ServletException
    {
        String ext = getFileExt(filePath);

        // Only .jad and .zip downloads are recorded; other files leave no timestamp.
        if (".jad".equals(ext) || ".zip".equals(ext)) {

            try {
                UserId uid = new UserId(userId);

                User user = dispatcher.getUserFactory().getUserServer().getUserByUserId(uid);

                Caller caller = new Caller(uid, sessionKey);

                String now = String.valueOf(System.currentTimeMillis());
                // For "apps/game.jad" with ext ".jad" this gives "game", the key under userGroup.
                String fileName = baseName(filePath, true, ext);

                user.setPersistent(userGroup, fileName, now, caller);
                if (userAttribute != null) {
                    user.setPersistent(userGroup, userAttribute, now, caller);
                }
            } catch (Exception e) {
                // This runs after the file has already been written to the response, so the
                // exception only reports the failed record, with the cause's message.
                throw new ServletException("Error accessing user: " +
                                           e.getMessage());
            }
        }
    }

    private String baseName(String filePath, boolean removeDir, String ext)
    {
        int i = -1;

        if (removeDir) {
            i = filePath.lastIndexOf('/');
        }

        // Assumes filePath ends with ext. With removeDir false, "apps/game.zip" and ".zip" give
        // "apps/game".
        return filePath.substring((i+1),
                                  (filePath.length() - ext.length()));
    }

    private InputStream createJad(String userId, InputStream file)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        StringBuffer sbuf = new StringBuffer();

        sbuf.append(JAD_COOKIE_HEAD);
        sbuf.append(userId);
        sbuf.append("\n");

        // The header is encoded with the platform default charset before the file bytes are
        // appended.
        baos.write(sbuf.toString().getBytes());

        // copyFile closes both streams; closing a ByteArrayOutputStream has no effect, so
        // toByteArray still works.
        copyFile(file, baos, 1024);

        file = new ByteArrayInputStream(baos.toByteArray());

        return file;
    }

    private InputStream createZip(String userId, String filePath)
        throws IOException
    {
        // The buffer is shared with later requests on this thread, but toByteArray copies its
        // contents, so the stream returned here stays intact.
        ByteArrayOutputStream zipBuf = getZipOutBuf();
        ZipOutputStream zipOut = new ZipOutputStream(zipBuf);

        // The directory part is kept, so the source files are looked up beside the .zip and the
        // entries carry the same relative path.
        String baseName = baseName(filePath, false, ".zip");

        /* Dynamically build cookie JAD file entry */
        InputStream in = createJad(userId,
                                   super.lookupFile(userId, baseName + ".jad"));

        zipOut.putNextEntry(new ZipEntry(baseName + ".jad"));
        // closeOut false keeps zipOut open for the .jar entry that follows.
        copyFile(in, zipOut, 1024, false);

        in = super.lookupFile(userId, baseName + ".jar");
        zipOut.putNextEntry(new ZipEntry(baseName + ".jar"));
        // This call closes zipOut, which finishes the archive before toByteArray reads it. Its 64
        // KiB size also grows this thread's copy buffer.
        copyFile(in, zipOut, ZIP_COPYBUF_LEN);

        return new ByteArrayInputStream(zipBuf.toByteArray());
    }

    private ByteArrayOutputStream getZipOutBuf()
    {
        ByteArrayOutputStream zipOut =
            (ByteArrayOutputStream)localZipOutBuf.get();

        if (zipOut == null) {
            zipOut = new ByteArrayOutputStream(ZIP_COPYBUF_LEN);
            localZipOutBuf.set(zipOut);
        }
        // Clears the previous request's bytes but keeps the grown capacity.
        zipOut.reset();
        return zipOut;
    }
}
