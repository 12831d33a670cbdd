package com.dorvavia.user.server.jsp;

import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the generic file servicing behavior used by the
 * ProtectedFileDispatcher. Subclasses can plug in alternative
 * file serving behavior by overriding the protected methods.
 */
@PublicApi
public class FileService
{
    public static final String PROT_PATH_PARAM =
        "protectedfile.root";

    private transient ServletContext   context;
    private transient DisposableThreadLocal localCopyBuf = new DisposableThreadLocal();
    private transient File             protFileRoot;

    /** Provides access to context resource by initializing the
     * servlet context. Intended to be called from the
     * {@link ProtectedFileDispatcher}.
     */
    public void init(ProtectedFileDispatcher dispatcher, ServletConfig config)
        throws ServletException
    {
        String protFileRoot = config.getInitParameter(PROT_PATH_PARAM);

        if (protFileRoot == null) {
            throw new ServletException("Please set initparameter '" +
                                       PROT_PATH_PARAM + "'");
        }

        this.context = config.getServletContext();
        this.protFileRoot = new File(protFileRoot);

        if (!this.protFileRoot.exists() || !this.protFileRoot.isDirectory()) {
            throw new ServletException("Can't find directory '" +
                                       protFileRoot + "'");
        }
    }

    /** Base file servicing interface.
     *
     * The path info array holds user id, session key and file path.
     */
    public void service(HttpServletRequest hReq,
                        HttpServletResponse hRes,
                        String[] pathInfo)
        throws IOException, ServletException
    {
        String userId = pathInfo[0];
        String filePath = pathInfo[2];
        
        String mimeType = getMimeType(filePath);
        if (mimeType == null) {
            mimeType = context.getMimeType(filePath);

            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }        
        }
        hRes.setContentType(mimeType);

        copyFile(lookupFile(userId, filePath),
                 hRes.getOutputStream(),
                 hRes.getBufferSize());

        copyFinished(userId, pathInfo[1], filePath);
    }

    /** Just a locate and open stream method, can be overridden to
     * dynamically generate data file instead.
     */
    protected InputStream lookupFile(String userId, String filePath)
        throws IOException
    {
        File file = new File(protFileRoot, filePath);

        Path rootPath = protFileRoot.toPath().toAbsolutePath().normalize();
        Path filePathResolved = file.toPath().toAbsolutePath().normalize();

        if (!filePathResolved.startsWith(rootPath)) {
            throw new IOException("Protected file not found: " + filePath);
        }

        if (!file.exists() || !file.canRead()) {
            throw new IOException("Protected file not found: " + filePath);
        }

        if (file.isDirectory()) {
            throw new IOException("Protected file is a directory: " + filePath);
        }

        return new FileInputStream(file);
    }

    /** This method can be overridden and act on user id found in the
     * session key path part.
     */
    protected void copyFinished(String userId, String sessionKey, String filePath)
        throws ServletException
    {
    }

    /** File extension convenience method (including dotpart).
     */
    public String getFileExt(String filePath)
    {
        String ext = "";

        int i = filePath.lastIndexOf('.');

        if (i > 0) {
            ext = filePath.substring(i);
        }

        return ext;
    }
    
    /** Returns mime type for file path or null for default
     * determination from servlet context.
     */
    protected String getMimeType(String filePath) 
    {
        return null;
    }

    /** Get buffer from the per-thread pool.
     */
    private byte[] getCopyBuf(int bufSize)
    {
        byte[] copyBuf = (byte[])localCopyBuf.get();

        if (copyBuf == null || bufSize > copyBuf.length) {
            copyBuf = new byte[bufSize > 0 ? bufSize : 1024];

            localCopyBuf.set(copyBuf);
        }
        return copyBuf;
    }

    /** Copy input stream to output stream, closing both afterwards.
     */
    protected void copyFile(InputStream in, OutputStream out, int bufSize)
        throws IOException
    {
        copyFile(in, out, bufSize, true);
    }

    /** Copy input stream to output stream.
     *
     * @param closeOut false will skip closing the output stream at
     * the end of this copy, which is necessary if one wants to copy
     * several streams into one output stream.
     */
    protected void copyFile(InputStream in, OutputStream out, int bufSize,
                            boolean closeOut)
        throws IOException
    {
        byte[] copyBuf = getCopyBuf(bufSize);
        long n = 0;
        boolean eof = false;

        try {
            while (!eof) {
                n = in.read(copyBuf, 0, copyBuf.length);

                if (n == -1) {
                    eof = true;
                } else {
                    out.write(copyBuf, 0, (int)n);
                }
            }
        } finally {
            in.close();
            if (closeOut) {
                out.close();
            }
        }
    }
}
