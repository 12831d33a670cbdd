/*
 * Imports one file into a policy's content, as described by a "file" element. handle reads the
 * target path from the name attribute and ensures its parent directory exists in the content. It
 * then passes the element text to one of four importers, chosen by the encoding attribute: a URL
 * resolved against the importer's base URL, inline Base64, a named entry in the importer's current
 * jar, or a path relative to the importer's current directory or jar. Relative paths may use a
 * wildcard in their last segment. init must run before any import that consults the importer.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.util.Base64;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.w3c.dom.Element;

/**
 * Handles elements of type file within policy elements of an imported document.
 */
public class FileElementHandler implements PolicyElementHandler, RegisteredHandler
{
    protected static final String CLASS = FileElementHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Set by init and read for the base URL, current directory and current jar; those import paths
     * fail with a NullPointerException if init was never called.
     */
    private XMLImporter importer;

    public void init(XMLImporter importer) {
        this.importer = importer;
    }

    public void handle(Element fileElement, Policy policy)
            throws SyntaxErrorException, IOException, CMException {
        // The name attribute is the destination path inside the policy content, not a path on the
        // local disk.
        String localPath = fileElement.getAttribute("name");
        String encoding = fileElement.getAttribute("encoding");

        if (localPath == null) {
            throw new IllegalArgumentException("Missing file name");
        }

        // DOM returns an empty string for an absent attribute, so a missing encoding falls back to
        // URL.
        if (encoding == null || encoding.length() == 0) {
            encoding = "URL";
        }

        // For "images/logo.png" this yields "images"; for "logo.png" it yields null, and no
        // directory is created.
        String path = parsePath(localPath);
        
        createDirectory(path, policy);

        String fileElementContent = XMLDOMUtil.getCharacterContent(fileElement);
                
        // Encoding names are matched case-insensitively, so "Base64" and "JAR" are accepted.
        if ("URL".equalsIgnoreCase(encoding)) {
            importFileFromURL(localPath, fileElementContent, policy);
        } else if ("base64".equalsIgnoreCase(encoding)) {
            importBase64File(localPath, fileElementContent, policy);
        } else if ("jar".equalsIgnoreCase(encoding)) {
            importFromJarFile(localPath, fileElementContent, policy);
        } else if ("relative".equalsIgnoreCase(encoding)) {
            importRelative(localPath, fileElementContent, policy);
        } else {
            // The parent directory has already been created by the time an unknown encoding is
            // rejected.
            throw new SyntaxErrorException("File encoding " + encoding
                    + " is unknown");
        }
    }


    /**
     * Returns the part before the last '/', e.g. "a/b/c.txt" gives "a/b". When there is no slash,
     * or the only slash is at index 0 as in "/c.txt", it returns null.
     */
    protected String parsePath(String path)
    {
        int index = path.lastIndexOf('/');
        if (index <= 0) {
            return null;
        }

        return path.substring(0, index);
    }

    /**
     * A null path is a no-op. A FileNotFoundException from the lookup is treated the same as a
     * null file info, and the directory is then created. An existing directory is accepted as is.
     * An existing plain file at that path raises IllegalArgumentException.
     */
    protected void createDirectory(String path, Policy policy) throws CMException, IOException 
    {
        if (path == null) {
            return;
        }
                        
        ContentFileInfo fi = null;
        try {
            fi = policy.getContent().getFileInfo(path);
        } catch (FileNotFoundException fnfe) {
            logger.logp(Level.FINER, CLASS, "createDirectory", "Directory does not exist, creating "+path);            
        }
        if (fi == null) {
            policy.getContent().createDirectory(path, true);
            return;
        }
                        
        if (fi.isDirectory()) {
            return;
        } else {
            throw new IllegalArgumentException("Can not import a file to file " + path);
        }        
    }

    public void importBase64File(String localPath, String elementContent,
            Policy policy) throws SyntaxErrorException, IOException, CMException {
        // The whole element text is decoded into memory before being handed to importFile.
        ByteArrayInputStream stream = new ByteArrayInputStream(Base64
                .decode(elementContent));

        policy.getContent().importFile(localPath, stream);
    }

    /**
     * Backslashes become '/', so "img\a.png" and "img/a.png" behave alike. A '*' in the last
     * segment switches to pattern import. Otherwise, inside a jar, the entry name is currentDir +
     * "/" + text: for example "data" and "img/a.png" give "data/img/a.png". Outside a jar, the
     * file is resolved against currentDir on disk.
     */
    public void importRelative(String localPath, String elementContent,
            Policy policy) throws SyntaxErrorException, IOException, CMException {
        String trimmedElementContent = makePathSeparatorPlatformIndependent(elementContent.trim());
        
        if (lastPathSegmentContainsWildcard(trimmedElementContent)) {
            importRelativeFilesByPattern(localPath, trimmedElementContent, policy);
            return;
        }

        String currentDir = importer.getCurrentDir();

        if (importer.getCurrentJarFile() != null) {
            String entryName = currentDir == null ? trimmedElementContent : currentDir + "/" + trimmedElementContent;
            
            importFromJarEntryName(localPath, importer.getCurrentJarFile(), entryName, policy);
        } else {
            File file = new File(currentDir, trimmedElementContent);
            // Rejects relative paths that resolve outside currentDir, such as "../x.txt".
            checkWithinDirectory(currentDir, file);

            FileInputStream is;
            try {
                is = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException("Can not find file '" + file + "'");
            }

            policy.getContent().importFile(localPath, is);
        }
    }

    /**
     * Canonical paths resolve "." and ".." before comparing. A null baseDir becomes "", which is
     * the working directory. The separator is appended to the prefix so that "/data/in2/f" is not
     * taken as inside "/data/in". The base itself also passes.
     */
    private void checkWithinDirectory(String baseDir, File file) throws IOException {
        String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IllegalArgumentException("File '" + file + "' is outside directory '" + base + "'");
        }
    }

    private boolean lastPathSegmentContainsWildcard(String path) {
        int lastSlash = path.lastIndexOf('/');
        return path.substring(lastSlash + 1).contains("*");
    }

    private String makePathSeparatorPlatformIndependent(String path) {
        return path.replace('\\', '/');
    }

    private void importRelativeFilesByPattern(String localPath, String trimmedElementContent,
            Policy policy) throws SyntaxErrorException, IOException, CMException {
        int lastIndexOfSlash = trimmedElementContent.lastIndexOf("/");
        // Text with no slash, such as "*.png", leaves dir null, so matching happens directly in
        // currentDir.
        String dir = lastIndexOfSlash != -1 ? trimmedElementContent.substring(0, lastIndexOfSlash) : null;
        final String filenamePattern = fileNameWildcardToPattern(
                trimmedElementContent.substring(lastIndexOfSlash + 1));
            
        String localDirectory = localPath != null ? localPath : "";
        // Ensures a non-empty target ends in '/', so "pics" plus "a.png" becomes "pics/a.png".
        if (localDirectory.length() > 0 && !localDirectory.endsWith("/")) {
            localDirectory = localDirectory + "/";
        }
        String currentDir = importer.getCurrentDir();
        JarFile currentJarFile = importer.getCurrentJarFile();

        if (currentJarFile != null) {
            String nameBase = StringUtil.notEmpty(currentDir, "");
            if (!StringUtil.isEmpty(dir)) {
                // Builds the entry-name prefix from currentDir and dir, ending in '/' when
                // non-empty: "data" and "img" give "data/img/".
                nameBase = nameBase.length() == 0 ? dir : nameBase + "/" + dir;
            }
            if (nameBase.length() > 0 && !nameBase.endsWith("/")) {
                nameBase = nameBase + "/";
            }
            Enumeration<JarEntry> entries = currentJarFile.entries();
            boolean matched = false;
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = makePathSeparatorPlatformIndependent(entry.getName());
                // After the prefix is stripped, the remainder is matched whole. Because ".*" also
                // matches '/', an entry such as "data/img/sub/b.png" matches ".*\.png" and is
                // imported as "sub/b.png".
                if (name.startsWith(nameBase)) {
                    name = name.substring(nameBase.length());
                    if (name.matches(filenamePattern)) {                        
                        importFromJarEntry(localDirectory + name, currentJarFile, entry, policy);
                        matched = true;
                    }
                }
            }
            // An unmatched pattern only logs a warning; the import continues without error.
            if (!matched) {
                patternWarning(filenamePattern);
            }
        }
        else {
            // Only an explicit dir is range-checked, since currentDir itself is the base of the
            // check.
            File file = dir == null ? new File(currentDir) : new File(currentDir, dir);
            if (dir != null) {
                checkWithinDirectory(currentDir, file);
            }

            File[] files = file.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.matches(filenamePattern);
                }
            });
            // Zero matches only log a warning. importFiles still runs and creates the target
            // directory.
            if (files.length == 0) { 
                patternWarning(filenamePattern);
            }
            importFiles(policy, localDirectory, files);
        }
    }

    private void patternWarning(String filenamePattern) {
        logger.log(Level.WARNING, "File name pattern:" + filenamePattern + " failed to match ANY file");
    }

    /**
     * Creates localDirectory first, then imports each plain file as localDirectory + name. A
     * matched subdirectory is imported in full, recursively and without the pattern, under a path
     * built from its name.
     */
    private void importFiles(Policy policy, String localDirectory, File[] files) throws CMException, IOException {
        // create local directory
        createDirectory(localDirectory, policy);
        for (File f : files) {
            // check if f is a directory or a file
            if (f.isDirectory()) {
                // process sub-dir
                importFiles(policy, localDirectory + "/" + f.getName() + "/", f.listFiles());
            }
            else {
                FileInputStream is;
                try {
                    is = new FileInputStream(f);
                }
                catch (FileNotFoundException e) {
                    throw new IllegalArgumentException("Can not find file '" + f + "'");
                }
                // import file
                policy.getContent().importFile(localDirectory + f.getName(), is);
            }
        }

    }

    /**
     * Only '.' and '*' are translated: "*.png" becomes ".*\.png". Any other character is used as
     * regex syntax as written.
     */
    private String fileNameWildcardToPattern(String fileName) {
        return (fileName.replaceAll("\\.", "\\\\.")).replaceAll("\\*",".*");
    }

    /**
     * Trimmed text is resolved against the importer's base URL. With base "file:/in/doc.xml",
     * "img/a.png" resolves to "file:/in/img/a.png", while an absolute URL ignores the base. Empty
     * text raises IllegalArgumentException, and a malformed URL raises SyntaxErrorException that
     * includes the base.
     */
    public void importFileFromURL(String localPath, String elementContent, Policy policy)
            throws SyntaxErrorException, IOException, CMException {
        String source = elementContent.trim();

        if (source.length() == 0) {
            throw new IllegalArgumentException("Missing file source URL");
        }

        URL url;
        try {
            url = new URL(importer.getBaseUrl(), source);
        } catch (MalformedURLException e) {
            logger.throwing(CLASS, "importFileFromURL", e);
            throw new SyntaxErrorException(e.getMessage() + " Base url was " + importer.getBaseUrl()); 
        }

        policy.getContent().importFile(localPath, url.openStream());
    }

    /**
     * Uses the entry name exactly as given; callers decide whether currentDir is prefixed. A
     * missing entry raises IllegalArgumentException.
     */
    private void importFromJarEntryName(String localPath, JarFile jarFile, String entryName,
            Policy policy) throws IOException, CMException {
        ZipEntry entry = jarFile.getEntry(entryName);

        if (entry == null) {
            throw new IllegalArgumentException("Jar entry " + entryName + " does not exist in jar file.");
        }
        importFromJarEntry(localPath, jarFile, entry, policy);
    }

    private void importFromJarEntry(String localPath, JarFile jarFile, ZipEntry entry, Policy policy)
            throws CMException, IOException {
        policy.getContent().importFile(localPath, jarFile.getInputStream(entry));
    }

    /**
     * Unlike relative encoding, the element text is the full entry name within the jar, with no
     * currentDir prefix. It needs the import to be running from a jar.
     */
    public void importFromJarFile(String localPath, String elementContent, Policy policy)
            throws SyntaxErrorException, IOException, CMException
    {
        String entryName = elementContent.trim();

        if (entryName == null || entryName.length() == 0) {
            throw new IllegalArgumentException("Missing jar entry name.");
        }

        JarFile jarFile = importer.getCurrentJarFile();

        if (jarFile == null) {
            throw new IllegalArgumentException("XML document is " +
                    "not contained in a jar file, can not import file from jar.");
        }

        importFromJarEntryName(localPath, jarFile, entryName, policy);
    }
}
