/*
 * Persists content records as Java-serialized objects in a folder tree, either on local disk under
 * a base path or through a FileService with paths starting at "/". Each content lives under
 * data/content/<major>/ in a folder that makePath derives from its minor, with one ".cda" file per
 * commit, while history, content info and version info files sit in a parallel data/metadata tree.
 * New minors come from a counter record stored as system content under SYSTEMMAJOR. On first use
 * that record is loaded, or rebuilt by scanning existing folders; it is then cached in
 * majorContents, and allocateNewMinor advances it and writes it back. The read, write, mkdir and
 * delete helpers choose their backend by whether fileService is set, so one of the init methods
 * must run before any path is built.
 */
package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Storage that reads and writes content data, content history and version
 * information either to disk through java.io.File or through a FileService.
 */
public class TinyPersistentStorage
{
    /**
     * Negative majors are kept for the storage's own records; SYSTEMMAJOR is the major of the
     * minor-counter records read and written below.
     */
    public static final int SYSTEMMAJOR = -1;
    public static final int ALIASMAJOR = -2;
    public static final int FILEMAJOR = -3;
    public static final int VIEWMAJOR = -4;

    /** A major is split into sub-majors.  The last two digit(s) of a major is used as a sub-major. */
    protected static final int MAJORCONTENTCNT = 100; 
    
    /** The sys group of the SYSTEMMAJOR holds the system information. */
    protected static final String SYSTEMGROUP = "sys"; 

	/** Root dir path under basePath. */
    protected static final String DATAPATH = "data";     
    /** Root dir path under basePath/data. */
    protected static final String CONTENTDATAPATH = "content";     
	/** Root dir path under basePath/data. */
    protected static final String CONTENTHISTORYPATH = "metadata";     
    
    /**
     * Local root with trailing separators removed, or null in FileService mode;
     * removeOtherVersions treats null as meaning FileService mode.
     */
    protected String basePath;
    /**
     * Joins every path part: File.separator on disk and always "/" with a FileService, so built
     * paths differ by backend.
     */
    protected String fileSeparator;
    /**
     * Non-null selects the FileService backend in readFile, writeFile, mkDirs, createFile and
     * deleteFile, and drops basePath from built paths.
     */
    protected FileService fileService;
    
    /** Caches the per-major counter contents. */
    protected HashMap majorContents = new HashMap(); 

    /**
     * Leaves basePath, fileSeparator and fileService unset; a subclass using it has to call one of
     * the init methods before building any path.
     */
    protected TinyPersistentStorage()
    {}

    /**
     * Use this one to setup the storage using java.io.File.
     * Files are stored on a path made from basePath + "/data/<type>/".
     */
    public TinyPersistentStorage(String basePath)
    {
    	this();
    	init(basePath);
    }
    
    /**
     * Use this one to setup the storage using a FileService.
     * Files are stored on a directory made from "/data/<type>/".
     */
    public TinyPersistentStorage(FileService fileService)
    {
    	this();
    	init(fileService);
    }

    /**
     * Switches to disk mode; calling it again re-targets the storage, but counter records already
     * cached in majorContents are kept.
     */
    public void init(String basePath)
    {
        this.basePath = basePath;
        this.fileService = null;
        fileSeparator = File.separator;

        // Strips every trailing separator so later joins yield single separators, e.g. "/srv/cm//"
        // becomes "/srv/cm"; a base made only of separators ends as the empty string.
        while( this.basePath.endsWith( fileSeparator ) ) {
            this.basePath = this.basePath.substring(0,this.basePath.length()-1);
        }
    }

    public void init(FileService fileService)
    {
        // Clearing basePath is what marks FileService mode for removeOtherVersions.
        this.basePath = null;
        this.fileService = fileService;
        fileSeparator = "/"; // always dirseparator in FileService
    }

    public String getBasePath()
    {
        return basePath;
    }

    public FileService getFileService()
    {
        return fileService;
    }

    /** Get the minor used by the storage's system data. */
    protected int getSystemMinor()
    {
        return 0;
    }

    /** Get the minor used by the storage's file data. */
    protected int getFileMinor()
    {
        return 1;
    }

    /** Get the minor used for a certain majors info data. */
    protected int getMajorInfoMinor(int major)
    {
        // Majors that share a sub-major share one record: 5, 105 and 205 all give 10 + 5 = 15. A
        // negative major keeps its sign under %, so -1 gives 9.
        return 10 + major % MAJORCONTENTCNT;
    }

    /** Scans the content database to find the highest minor used for a major.  Follows the
        deepest "c<n>" dir and then the highest numbered dir on each level below it.
        If there are no minor at all it returns -1. */
    protected int getHighestExisitingMinor(int major) throws IOException
    {
        // Scans through java.io.File whatever the backend, using the path createContentMajorPath
        // builds.
        String majorPath = createContentMajorPath(major);
        File majorDir = new File(majorPath);

        String[] cDirs = majorDir.list();
        int highest = 0;
        int highestIndex = -1;
        // Picks the "c<n>" folder with the largest n; names whose rest is not a number are
        // skipped, and since highest starts at 0 a "c0" never wins.
        for( int i = 0; cDirs!=null && i < cDirs.length; i++ ) {
            if( cDirs[i].startsWith("c") ) {
                String depthStr = cDirs[i].substring(1);
                try {
                    int depth = Integer.parseInt(depthStr);
                    if( depth > highest ) {
                        highest=depth;
                        highestIndex=i;
                    }
                }
                catch( Exception e ) {}
            }
        }
        // No "c" folder at all means the major holds no content yet.
        if( highestIndex == -1 ) return -1;

        File f = new File( majorDir, cDirs[highestIndex] );
        int minor = 0;
        int multiplier = 1;

        // Sets the weight of the first digit pair: c2 loops zero times (weight 1), while c6 loops
        // twice, giving 10000.
        for( int i = 0; i < highest - 2; i+=2 ) {
            multiplier *= 100;
        }

        // Descends one numeric folder per level, adding its pair at the current weight; for
        // c6/01/23 the prefix is 1*10000 + 23*100 = 10300. A level with no numeric folder or an
        // unparsable name makes the whole result 0.
        for( int i = 0; i < highest - 2; i+=2 ) {
            String dir = getHighestNum(f);
            if( dir == null ) return 0;
            try {
                minor += Integer.parseInt(dir) * multiplier;
            }
            catch( Exception e ) { return 0; }
            multiplier /= 100;
            f = new File(f, dir );
        }

        // The exact minor comes from file names in the deepest folder, e.g. 5_10342_0.cda yields
        // 10342; with no such file the folder prefix is returned instead.
        int m = getHighestMinor(f);
        if( m < 0 ) return minor;
        return m;
    }

    /** Returns the name of the highest numbered dir, or null if there is none. */
    protected String getHighestNum(File f)
    {
        // Returns the original name, keeping leading zeros such as "01", so it can serve directly
        // as the next path element; non-numeric names are skipped.
        String[] cDirs = f.list();
        int highest = -1;
        int highestIndex = -1;
        for( int i = 0; cDirs!=null && i < cDirs.length; i++ ) {
            String depthStr = cDirs[i];
            try {
                int depth = Integer.parseInt(depthStr);
                if( depth > highest ) {
                    highest=depth;
                    highestIndex=i;
                }
            }
            catch( Exception e ) {}
        }
        if( highestIndex == -1 ) return null;
        return cDirs[highestIndex];
    }

    /** Returns the highest minor found in file names of the form major_minor_..., or -1. */
    protected int getHighestMinor(File f)
    {
        String[] cDirs = f.list();
        int highest = -1;
        int highestIndex = -1;
        for( int i = 0; cDirs!=null && i < cDirs.length; i++ ) {
            // Takes the text between the first and second underscore, which is the minor in the
            // major_minor_commit names built by makeName and createContentFilePath; names with
            // fewer than two underscores or a non-numeric minor are skipped.
            int a = cDirs[i].indexOf("_");
            if( a < 0 ) continue;
            int b = cDirs[i].indexOf("_", a+1);
            if( b < 0 ) continue;
            String minorStr = cDirs[i].substring(a+1, b);
            try {
                int m = Integer.parseInt(minorStr);
                if( m > highest ) {
                    highest=m;
                    highestIndex=i;
                }
            }
            catch( Exception e ) {}
        }
        if( highestIndex == -1 ) return -1;
        return highest;
    }

    /**
     * Read the sub major minor ContentData from disk.
     */
    protected ContentData readNextMinorContent(int major) throws IOException
    {
        // The record id is (SYSTEMMAJOR, 10 + major % 100, commit 0), e.g. major 205 maps to (-1,
        // 15, 0).
        int minor = getMajorInfoMinor(major);
        StdRealContentId sysId = new StdRealContentId(SYSTEMMAJOR, minor, 0L);
        ContentData cd;
        // Fast path: a cached record is returned without touching storage.
        synchronized(this) {
            cd = (ContentData)majorContents.get(sysId);
        }
        if( cd != null ) return cd;

        synchronized(this) {
            // The cache is checked again inside this block because another thread may have filled
            // it between the two locks; a read failure leaves cd null and falls through to a
            // rebuild.
            try {
                // read from db
                cd = (ContentData)majorContents.get(sysId);
                if( cd == null ) {
                    cd = readContent(sysId);
                    if( cd != null ) {
                        majorContents.put(sysId, cd);
                    }
                }
            }
            catch( IOException e ) {
            }
            // With no stored record, a fresh one is cached first and then filled from a scan of
            // the content folders; it is not written here but by the next allocateNewMinor or
            // reserveMinor.
            if( cd == null ) {
                // ok create a new content data holding a counter for the major.
                cd = new StdContentData( sysId );
                majorContents.put(sysId, cd);

                // search for the highest minor used for this major
                try {
                    // Walks the majors sharing the sub-major, from major % 100 in steps of 100,
                    // storing highest minor + 1 (0 for an empty major) as "<major>_nextminor". It
                    // stops at the first major at or above the requested one that has no content.
                    // With content in 5 and in 205 up to minor 41, a request for 205 records 5,
                    // 105 ("0") and 205 ("42"), then stops at 305.
                    int searchMajor = major % MAJORCONTENTCNT;
                    do {
                        int m = getHighestExisitingMinor(searchMajor);
                        if( searchMajor >= major && m < 0 ) break;
                        String compName = searchMajor+"_nextminor";
                        cd.setComponent(SYSTEMGROUP, compName, String.valueOf(m + 1));

                        searchMajor += MAJORCONTENTCNT;
                    } while( true );
                }
                catch( IOException e ) {}
            }
        }

        return cd;
    }

    /**
     * Returns the next free minor for the sub major.
     */
    public int readNextMinor(int major) throws IOException
    {
        ContentData cd = readNextMinorContent( major );
        int newId;
        synchronized(cd) {
            String compName = major+"_nextminor";
            String nextMinorStr = cd.getComponent(SYSTEMGROUP, compName);
            int nextMinor;
            if( nextMinorStr == null ) {
                nextMinor = 0;
            }
            else {
                try {
                    nextMinor = Integer.parseInt( nextMinorStr );
                }
                catch( Exception e ) {
                    nextMinor = 0;
                }
            }

            newId = nextMinor;
        }
        return newId;
    }

    /**
     * Moves the counter above a minor that the caller chose, so allocateNewMinor never hands it out.
     */
    protected void reserveMinor(int major, int minor) throws IOException
    {
        ContentData cd = readNextMinorContent( major );
        synchronized(cd)
        {
            // readNextMinor locks the same cd again, which Java's reentrant monitors allow. The
            // counter only moves up: with next at 5, reserving 9 sets it to 10 and saves the
            // record, while reserving 3 changes nothing.
            if( readNextMinor( major ) <= minor ) {
                cd.setComponent(SYSTEMGROUP, major+"_nextminor", String.valueOf(minor + 1) );
                writeContent(cd);
            }
        }
    }

    /**
     * Hands out the counter's current value and stores value + 1, e.g. "7" returns 7 and leaves
     * "8"; read, increment and write happen under the lock on the cached record, so two callers
     * for the same major get different values.
     */
    protected int allocateNewMinor(int major) throws IOException
    {
        ContentData cd = readNextMinorContent( major );
        int newId = -1;
        synchronized(cd)
        {
            String compName = major+"_nextminor";

            String nextMinorStr = cd.getComponent(SYSTEMGROUP, compName);
            int nextMinor;

            if( nextMinorStr == null ) {
                nextMinor = 0;
            }
            else {
                try {
                    nextMinor = Integer.parseInt( nextMinorStr );
                }
                catch( Exception e ) {
                    nextMinor = 0;
                }
            }

            newId = nextMinor;
            nextMinor ++;

            cd.setComponent(SYSTEMGROUP, compName, String.valueOf(nextMinor) );
            // The record is saved on every allocation to its own .cda path, e.g.
            // data/content/-1/c2/-1_15_0.cda for sub-major 15.
            writeContent(cd);
        }

        return newId;
    }

    /**
     * Turns a minor into nested folders: "c" plus the digit count rounded up to even, then the
     * leading digit pairs after the last pair is dropped, so each deepest folder holds up to 100
     * minors. With "/", 12345 becomes "c6/01/23" and 7 becomes "c2".
     */
    public static String makePath(int minor, String separator)
    {
        StringBuffer buf = new StringBuffer();
        int logModSize = 2;
        String minorStr = String.valueOf(minor);
        // Rounds the length up to a multiple of 2: 5 digits give 6.
        int len = (minorStr.length()+ (logModSize-1)) / logModSize * logModSize;
        buf.append("c");
        buf.append(String.valueOf(len));
        // Left-pads with zeros to that even length, "12345" to "012345", and the next line drops
        // the last pair, leaving "0123".
        for( ; minorStr.length() < len; minorStr="0"+minorStr ){}
        if( minorStr.length() >= logModSize ) minorStr = minorStr.substring(0, minorStr.length()-logModSize);

        do
        {
            // An empty remainder, as for minors below 100, appends nothing, because the do-while
            // runs its body once and then stops.
            if( minorStr.length() >= logModSize ) {
                buf.append(separator);
                buf.append( minorStr.substring(0, logModSize) );

                minorStr = minorStr.substring(logModSize);
            }
            else if ( minorStr.length() == 1 ) {
                buf.append(separator);
                buf.append( minorStr );

                minorStr = "";
            }

        } while( minorStr.length() != 0 );

        return buf.toString();
    }

    /**
     * Gives "major_minor"; getHighestMinor and removeOtherVersions parse and match this exact
     * layout.
     */
    protected String makeName(ContentId cid)
    {
        return cid.getMajor() + "_" + cid.getMinor();
    }

    protected String createContentMajorPath(int major)
    {
        String base;
        if( fileService == null )
        {
            base = basePath;
        }
        else
        {
            base = "";
        }

        // Yields e.g. "/srv/cm/data/content/205" on disk and "/data/content/205" with a
        // FileService, where base is empty.
        return base + fileSeparator + DATAPATH + fileSeparator + CONTENTDATAPATH + fileSeparator + major;
    }

    public String createContentDirPath(ContentId cid)
    {
        String contentDir = makePath(cid.getMinor(), fileSeparator);
        return createContentMajorPath(cid.getMajor()) +
            fileSeparator + contentDir;
    }

    public String createContentFilePath(RealContentId rid)
    {
        // Each commit has its own file, e.g. rid (205, 12345, 3) maps to
        // .../data/content/205/c6/01/23/205_12345_3.cda.
        return createContentDirPath(rid) +
            fileSeparator + makeName(rid) + "_" + rid.getCommitId() + ".cda";
    }

    public String createContentHistoryBasePath(ContentId cid)
    {
        String base;
        if( fileService == null )
        {
            base = basePath;
        }
        else
        {
            base = "";
        }

        String historyDir = makePath(cid.getMinor(), fileSeparator);
        // Mirrors the content tree under data/metadata, so the history (.cmd), info (.cin) and
        // version (.vmd) files of one content share a folder.
        return base + fileSeparator + DATAPATH + fileSeparator + CONTENTHISTORYPATH +
            fileSeparator + cid.getMajor() +
            fileSeparator + historyDir;
    }

    protected String createContentHistoryFilePath(ContentId cid)
    {
        // The name holds no commit id, so each content has a single history file that every write
        // replaces.
        return createContentHistoryBasePath(cid) +
            fileSeparator + makeName(cid) + ".cmd";
    }

    protected String createContentInfoFilePath(ContentId cid)
    {
        return createContentHistoryBasePath(cid) +
            fileSeparator + makeName(cid) + ".cin";
    }

    protected String createVersionInfoFilePath(RealContentId rid)
    {
        return createContentHistoryBasePath(rid) +
            fileSeparator + makeName(rid) + "_" + rid.getCommitId() + ".vmd";
    }

    protected InputStream readFile(String path)
        throws IOException
    {
        // FileService errors are rewrapped as IOException carrying only the message text; on disk
        // a missing file throws FileNotFoundException.
        if( fileService != null )
        {
            try
            {
                return fileService.getFile(path, null);
            }
            catch( Exception e )
            {
                throw new IOException("FileService exception"+e.getMessage() );
            }
        }
        return new FileInputStream(path);
    }

    /**
     * Buffers everything written in memory and uploads it only in close(), so nothing reaches the
     * FileService until the caller closes the stream, and an upload failure surfaces from close().
     */
    private class FileServiceUploadOutputStream extends ByteArrayOutputStream {
    	String path;
		FileServiceUploadOutputStream(String path) {
			this.path = path;
		}
    	@Override
    	public void close() throws IOException {
    		ByteArrayInputStream bais = new ByteArrayInputStream(toByteArray());
    		try {
    			fileService.uploadFile(null, null, path, bais, null, null);
    		}
    		catch( Exception e ) {
    			throw new IOException("FileService exception"+e.getMessage() );
    		}
    	}
    }
    
    protected OutputStream writeFile(String path)
        throws IOException
    {
        if( fileService != null ) {
            return new FileServiceUploadOutputStream(path); // will upload on close()
        }
        return new FileOutputStream(path);
    }

    protected synchronized void mkDirs(String path)
        throws IOException
    {
        // Creates the parent folders of a file path on disk and throws if they still don't exist
        // afterwards; with a FileService it does nothing.
        if( fileService == null ) {
            File storeFile=new File(path);
            storeFile.getParentFile().mkdirs();
            if( !storeFile.getParentFile().exists()) {
                throw new IOException("mkdirs failed: "+storeFile.getParentFile());
            }
        }
    }

    public OutputStream createFile(String path)
        throws IOException
    {
        // On disk the path is taken as relative to basePath and its parent folders are created;
        // with a FileService it is passed through unchanged.
        if( fileService == null ) {
            path = basePath + fileSeparator + path;
            mkDirs(path);
        }

        return writeFile( path );
    }

    public ContentData readContent(RealContentId rid)
        throws IOException
    {
        // Returns null when the file cannot be opened, is not a valid serialized stream or holds
        // an object of another type; after a successful read only the close can throw.
        String path = createContentFilePath(rid);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(readFile(path));
        }
        catch( Exception e ) {
            return null;
        }

        ContentData cd;
        try {
            cd = (ContentData)ois.readObject();
        }
        catch( Exception e ) {
            return null;
        }
        ois.close();

        return cd;
    }

    public void writeContent(ContentDataRead cdr)
        throws IOException
    {
        // The target follows from the record's real content id, so a new commit id makes a new
        // file and an older commit's file stays until removed; with a FileService the upload
        // happens in oos.close().
        String path = createContentFilePath(cdr.getRealContentId());
        mkDirs(path);

        ObjectOutputStream oos = new ObjectOutputStream(writeFile(path));
        oos.writeObject(cdr);
        oos.close();
    }

    /**
     * Reads the ContentHistory from a separate file.
     */
    public ContentHistory readContentHistory(ContentId cid)
        throws IOException
    {
        String path = createContentHistoryFilePath(cid);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(readFile(path));
        }
        catch( Exception e ) {
            return null;
        }

        ContentHistory cd;
        try {
            cd = (ContentHistory)ois.readObject();
        }
        catch( Exception e ) {
            return null;
        }
        ois.close();

        return cd;
    }

    /**
     * Writes the ContentHistory.
     */
    public void writeContentHistory(ContentHistory cdr)
        throws IOException
    {
        String path = createContentHistoryFilePath(cdr.getContentId());
        mkDirs(path);

        ObjectOutputStream oos = new ObjectOutputStream(writeFile(path));
        oos.writeObject(cdr);
        oos.close();
    }

    /**
     * Writes the version metadata.
     */
    public void writeVersionInfo(VersionInfo cdr)
        throws IOException
    {
        // Version info is stored per commit, next to the history file in the metadata folder.
        String path = createVersionInfoFilePath(cdr.getRealContentId());
        mkDirs(path);

        ObjectOutputStream oos = new ObjectOutputStream(writeFile(path));
        oos.writeObject(cdr);
        oos.close();
    }

    /**
     * Reads the version metadata from a separate file.
     */
    public VersionInfo readVersionInfo(RealContentId cid)
        throws IOException
    {
        String path = createVersionInfoFilePath(cid);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(readFile(path));
        }
        catch( Exception e ) {
            return null;
        }

        VersionInfo cd;
        try {
            cd = (VersionInfo)ois.readObject();
        }
        catch( Exception e ) {
            return null;
        }
        ois.close();

        return cd;
    }

    /**
     * Reads the meta data components of a content, kept for the content and not per version in
     * its content info file; null when it has none.
     */
    public ContentData readContentMetaData(ContentId cid)
        throws IOException
    {
        ObjectInputStream ois;
        try {
            // Unlike the other readers, only a failure to open yields null: a missing class
            // becomes IOException, other read errors propagate, a wrong type throws
            // ClassCastException, and once opened the stream is closed in every case.
            ois = new ObjectInputStream(readFile(createContentInfoFilePath(cid)));
        }
        catch( Exception e ) {
            return null;
        }
        try {
            return (ContentData)ois.readObject();
        }
        catch( ClassNotFoundException e ) {
            throw new IOException("Unreadable meta data of " + cid, e);
        }
        finally {
            ois.close();
        }
    }

    /**
     * Writes the meta data components of a content.
     */
    public void writeContentMetaData(ContentId cid, ContentDataRead metaData)
        throws IOException
    {
        String path = createContentInfoFilePath(cid);
        mkDirs(path);

        ObjectOutputStream oos = new ObjectOutputStream(writeFile(path));
        oos.writeObject(metaData);
        oos.close();
    }

    public int findVersion(ContentId id, int branchId, long viewTime)
        throws IOException
    {
    	// Gives -1 for every id, branch and time.
    	return -1; // not supported
    }

    protected boolean deleteFile(String path)
    {
        // Reports success as a boolean instead of throwing: with a FileService any exception gives
        // false, and on disk it is File.delete's result.
        if( fileService != null ) {
            try {
                fileService.removeFile(path, null);
                return true;
            }
            catch( Exception e ) {
                return false;
            }
        }
        File f = new File(path);
        return f.delete();
    }

    public void removeContentHistory(ContentId cid)
        throws IOException
    {
        String path = createContentHistoryFilePath(cid);
        // The delete result is ignored, so a missing file passes silently.
        deleteFile(path);
    }

    public void removeContentDataVersion(RealContentId rid)
        throws IOException
    {
        String path = createContentFilePath(rid);
        deleteFile(path);
    }

    public void removeOtherVersions(RealContentId rid, RealContentId old)
    {
        // The old version's file (unless the commit overwrote it in place) is deleted on either backend; the directory sweep below runs on
        // disk only.
        if( old != null && !old.equals(rid) ) {
            String oldPath = createContentFilePath(old);
            deleteFile(oldPath);
        }

        // The sweep below lists folders through java.io.File, so with a FileService (basePath
        // null) only the old-version delete above runs.
        if( basePath == null )
        {
        	return;
        }

        // This local basePath hides the field for the rest of the method; it is the content's
        // folder with a trailing separator.
        String basePath = createContentDirPath(rid)+fileSeparator;
        // The trailing underscore keeps other minors out: for major 0 and minor 1 the prefix ends
        // "0_1_", which does not match "0_12_3.cda" in the same c2 folder.
        String path = basePath + makeName(rid) + "_";
        String keep = createContentFilePath(rid);

        File base = new File(basePath);
        String[] files = base.list();
        for( int i = 0; files != null && i < files.length; i++ ) {
            File f = new File(base, files[i]);
            // Entries are compared on absolute path, so only this content's files other than the
            // kept commit file are deleted.
            if( !f.getAbsolutePath().startsWith(path) ) continue;
            if( f.getAbsolutePath().equals(keep) ) continue;
            f.delete();
        }
    }
}
