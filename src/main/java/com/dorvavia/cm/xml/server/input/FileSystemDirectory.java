package com.dorvavia.cm.xml.server.input;

import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An InputSource which reads input data from the specified input directory.
 * 
 */
@PublicApi
public class FileSystemDirectory extends DirectoryInputSource
{
    public final static String CLASS = FileSystemDirectory.class.getName();
    
    /** the java.util.logging.Logger instance used to log messages */
    protected Logger logger;
    protected File dirList[];
    /**
     * Maps file name to File for every file handed out by getData and not yet released. Guarded by
     * synchronizing on the map itself, and shared with InputDataWrapper.releaseInput.
     */
    protected Map filesInUse;
    /** index of the current entry in the current directory-listing */
    protected int dirIndex = 0;
    /** the name of the directory for input-files */
    protected File inputDirectory;
    /** 
     * if not null, the extension of files to read from the input directory, e.g.
     * .xml to read only XML-files.
     */
    protected String fileExtension;  
    /** time in msecs to wait after an (unsuccessful) read of input directory */
    protected long sleepTime = 5000;
    /** time in msecs to wait before accepting an input-file */
    protected long coolingTime = 60000;
    protected boolean running;
    protected boolean appendErrorMessages;
    /**
     * getData skips names ending with this suffix, so an input file renamed to its error file is
     * never read again.
     */
    public final static String KEEP_SUFFIX = ".err";
    /**
     * Names starting with this prefix are skipped, so hidden files are never read.
     */
    public final static String KEEP_PREFIX = ".";
    protected String fileEncoding;


    /**
     * Creates a new FileSystemDirectory instance, using the specified settings.
     * 
     * @param config
     *            Copy of configuration settings.
     */
    public FileSystemDirectory(ConfigRead config)
    {
        super(config.getFile("directoryName"));
        inputDirectory = directory;
        String coolingTimeString;
        String sleepTimeString;
        logger = Logger.getLogger(CLASS);
        appendErrorMessages = config.getBoolean("appendErrorMessages", true);
        fileEncoding = config.getString("encoding");
        coolingTimeString = config.getString("coolingTime", false);
        // The setting is in seconds and only used when non-blank; otherwise the 60000 ms default
        // stays. E.g. 30 gives 30000 ms. The same applies to sleepTime below.
        if(coolingTimeString != null && coolingTimeString.trim().length() != 0)
            coolingTime = config.getLong("coolingTime") * 1000;
        sleepTimeString = config.getString("sleepTime", false);
        if(sleepTimeString != null && sleepTimeString.trim().length() != 0)
            sleepTime = config.getLong("sleepTime") * 1000;
        fileExtension = config.getString("extension", false);
        filesInUse = new HashMap();
        running = true;
        // Logs only for this exact class, so a subclass is left to log its own settings.
        if(getClass().equals(FileSystemDirectory.class))
        {
            logger.config("\nInput directory:" + directory + "\nSleep time:     " 
                          + sleepTime + "\nCooling time:   " + coolingTime + "\nDecondig:       "
                          + fileEncoding + "\nAppending error messages:" 
                          + appendErrorMessages);
        }
    }

    /**
     * Blocks until a file is opened or the thread is interrupted. It returns null only if the
     * interrupt flag is set; an interrupt during the sleep throws ThreadDeath instead.
     */
    public InputData getData()
    {
        logger.entering(CLASS, "getData");
        
        InputData retVal = null;
        try {
        	boolean goToSleep = false;
        	while(!Thread.currentThread().isInterrupted() && 
        			retVal == null)
        	{
        		// The first pass does not sleep, so a waiting file is returned at once. The sleep
        		// follows only a full listing that yielded nothing.
        		if(goToSleep) 
        		{  // should not be excecuted when starting...
        			try {
        				Thread.sleep(sleepTime);
        				goToSleep = true;
        			}
        			catch (InterruptedException e1) {
        				throw new ThreadDeath();
        			}
        		}
        		else
        		{
        			goToSleep = true;
        		}
        		// Re-lists only once the previous listing is used up, so successive calls continue
        		// where the last one stopped.
        		if(dirList == null || dirIndex >= dirList.length)
        		{
        			dirList = listFiles();
        			dirIndex = 0;
        		}
        		
        		while(dirList != null && dirIndex < dirList.length)
        		{ 
        			File currEntry = dirList[dirIndex]; 
        			dirIndex++;

        			long now = System.currentTimeMillis();
        			String entryName = currEntry.getName();
        			
        			logger.logp(Level.FINE, CLASS, "getData", "Checking file: " + entryName);
        			boolean extensionAcceptable = 
        				fileExtension == null || entryName.endsWith(fileExtension);

        			// A file modified within coolingTime is left for a later pass so its writer
        			// can finish. E.g. with 60000 ms, a file written 59 s ago is skipped.
        			if(entryName.endsWith(KEEP_SUFFIX) || 
        					entryName.startsWith(KEEP_PREFIX) ||
        					!currEntry.isFile() ||
        					now - currEntry.lastModified() <= coolingTime ||
        					!extensionAcceptable)
        			{
        				continue;
        			}
        			// Checking and registering under one lock keeps two callers from taking the
        			// same file.
        			synchronized(filesInUse)
        			{
        				if(filesInUse.get(entryName) != null)
        				{
        					continue;
        				}

        				try {
        					logger.log(Level.INFO, "Processing file '" + entryName + "'.");

        					//can throw exception if file is locked
        					retVal = processFile(currEntry, fileEncoding);

        					// Registered only after processFile succeeds. If opening fails, the
        					// name stays free and the file is tried again on a later listing.
        					filesInUse.put(entryName, currEntry);
        					goToSleep = false;
        					break;
        				}
        				catch (UnsupportedEncodingException e) {
        					logger.logp(Level.WARNING, CLASS, "getData", "Exception, decoding not supported", e);
        				}
        				catch (FileNotFoundException ignore) {
        					//no worries, file will be checked again later if to old enough...
        				}
        			}
        		}
        	}
        } finally {
        	logger.exiting(CLASS, "getData", retVal);
        }

        return retVal;
    }



	protected InputData processFile(File currEntry, String encoding) throws FileNotFoundException, UnsupportedEncodingException {
		FileInputStream fis = new FileInputStream(currEntry); //can throw exception if file is locked
		Reader reader = new InputStreamReader(fis, fileEncoding);
        InputData retVal = new InputDataWrapper(currEntry.getName(), reader, fis);
		return retVal;
	}



    /**
     * Input data read from a file in the input directory. When released, the
     * underlying file is removed, or renamed to its error file if it is to be
     * kept.
     */
    public class InputDataWrapper extends InputData {
        
    	String currFileName;
        Reader reader;
        FileInputStream fis;
    	
    	public InputDataWrapper(String fileToDelete, 
    			Reader reader, FileInputStream fis) {
    		super(reader);
    		this.reader = reader;
    	    currFileName = fileToDelete;
    		this.fis = fis;

    	}

    	/**
    	 * Streams are closed before the file is renamed or deleted. With keep, any error text is
    	 * appended and the file becomes its .err file; without keep, it is deleted.
    	 */
    	public void releaseInput(boolean keep, String error) {
    		synchronized(filesInUse) {
                try {
                    fis.close();
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
    			File file = (File)filesInUse.remove(currFileName);

    			String originalFile = file.getAbsolutePath();
    			if (keep) {
    			    if(appendErrorMessages && error != null &&
    			    	error.trim().length() > 0) 
    			    {
    			        try {
    			            FileOutputStream fos = new FileOutputStream(file, true);
    			            Writer writer = new OutputStreamWriter(fos, fileEncoding);
    			            // The error goes after the existing content as an XML comment.
    			            String xmlError = "<!-- " + error + "-->";
    			            writer.write(xmlError, 0, xmlError.length());
    			            writer.flush();
    			            writer.close();
    			            fos.close();
    			        } catch (IOException ioe) {
    			            logger.logp(Level.WARNING, CLASS, "releaseInput", "Can not append error message", ioe);
    			        }
    			    }

    			    File keepFile = getErrorFile(file);
    				logger.logp(Level.INFO, CLASS,
    						"releaseInput",
    						"Renaming input file " 
    						+ file + " to " + keepFile.getName() 
    						+ " instead of removing it");

    				boolean renamed = file.renameTo(keepFile);
    				// If the rename failed because the error file already exists, the input is
    				// deleted so it is not picked up again.
    				if(!renamed && keepFile.exists()) {
    					// The error file already exists, so drop the input file.
    					File removeFile = new File(originalFile);
    					removeFile.delete();
    				}
    			}
    			else {
    				file.delete();
    			}
    		}
    	}
    }
    
    /**
     * Error file name in the same directory, e.g. in/a.xml gives in/a.xml.err.
     */
    public static File getErrorFile(File file)
    {
        String name = file.getName() + KEEP_SUFFIX;
        File keepFile = new File(file.getParentFile(),name);
        return keepFile;
    }
}
