package com.dorvavia.mail.impl;

import com.dorvavia.mail.ContentProvider;
import com.dorvavia.mail.MIMEMessage;
import com.dorvavia.mail.MailHeaders;
import com.dorvavia.mail.MailResult;
import com.dorvavia.mail.MailSettings;
import com.dorvavia.mail.NoContentForParameterException;
import com.dorvavia.mail.Recipient;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.util.FileUtil;
import com.dorvavia.util.NotAvailableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class used for common functions for mailings, whether
 * on the Mailing server or the CM side of the connection.
 */
public abstract class MailInternalCommon extends MailImplCommon
	implements com.dorvavia.mail.MailCommon {
	Logger logger = Logger.getLogger(getClass().getName());
    
        static String CLASS = MailInternalCommon.class.getName();
    
	/**
	 * Recipients are stored as text, so Recipient(String) must accept what toString produces for
	 * recovery to rebuild the same recipient.
	 */
	static class RecipientTranslator 
		implements FileBackedList.Translator {
		
		public String toString(Object recipient) {
			return recipient.toString();
		}

		public Object fromString(String stringRep) {
			return new Recipient(stringRep);
		}
	}    
	RecipientTranslator translator = new RecipientTranslator();
        NewsLetterServerImpl server;

	/**
	 * Set up files to hold the lists of addresses.
	 **/
	synchronized void makeAddressFiles()
		throws IOException {

		// Each list starts empty in memory and is tied to its own file in workingDirectory, so
		// workingDirectory must be set before this runs. setUp fills the lists afterwards, and
		// recover reads them back from disk.
		remainingAddresses =
			new FileBackedList(new LinkedList(), 
					   new File(workingDirectory, 
						    "remainingAddresses"),
					   translator);
		failedAddresses =
			new FileBackedList(new LinkedList(), 
					   new File(workingDirectory, 
						    "failedAddresses"),
					   translator);
		sentAddresses =
			new FileBackedList(new LinkedList(), 
					   new File(workingDirectory, 
						    "sentAddresses"),
					   translator); 
		batchAddresses =
			new FileBackedList(new LinkedList(), 
					   new File(workingDirectory, 
						    "batchAddresses"),
					   translator); 
		failedBatchAddresses =
			new FileBackedList(new LinkedList(), 
					   new File(workingDirectory, 
						    "failedBatchAddresses"),
					   translator); 
	}

	/**
	 * Write all the address files to disk.  This is used in various
	 * locations where  the list is updated.
	 **/
	synchronized void storeAllAddresses()
		throws IOException {
		// Writes all five lists so that the files on disk match the in-memory state at one point.
		remainingAddresses.update();
		failedAddresses.update();
		sentAddresses.update();
		batchAddresses.update();
		failedBatchAddresses.update();
	}

	/**
	 * Set up a mailing.  On an IOException or IllegalStateException
	 * all files are deleted from the filesystem and the exception
	 * is rethrown.
	 **/
	protected void setUp (NewsLetterServerImpl server,
			      String id, File workingDirectory,
			      MailSettings settings, Caller caller)
		throws IllegalStateException, IOException, NotAvailableException, 
		       InvalidSessionKeyException, PermissionDeniedException {
            
        //first store the contents and reference to the directory in the full
        //filesystem.
        this.workingDirectory = workingDirectory;
        
        //also store id and server reference
        this.id = id;
        this.server = server;
        
        //get the batch size from server.
        this.batchSize = server.getDefaultBatchSize();
        
        // This check comes before the try block on purpose. An existing directory is treated as a
        // reused ID and is left alone, so another mailing's files are never removed by cleanUp.
        if (!workingDirectory.mkdir()) {
            if (workingDirectory.exists()) 
                throw new IllegalStateException("Attempt to create mailing "+
                                                "with reused ID");
            else
                throw new IOException("Couldn't create directory "+
                                      workingDirectory);
        }
        
        // Only IOException and IllegalStateException from here on remove the working directory.
        // NotAvailableException, PermissionDeniedException and InvalidSessionKeyException pass
        // through and leave the partly written directory in place.
        try {
            startDate = new FileBackedDate(settings.getStartDate(),
                                           new File(workingDirectory,
                                                    "startDate"));
            startDate.update();

            customHeaders= new FileBackedInternetHeaders(settings.getHeaders(),
                                                         new File(
                                                             workingDirectory,
                                                             "headers"));
            customHeaders.update();
            
            makeAddressFiles();
            
            //set up list of recipients
            
            try {
                // A null or empty list in the settings falls back to the caller's default
                // recipients. A null fallback aborts the setup, but an empty one is only logged,
                // and the mailing is created with nothing to send.
                Collection recipients = settings.getRecipients(); 
                if (recipients==null || recipients.isEmpty()) {
                    //get recipients from caller.
                    recipients = getDefaultRecipients(caller);
                }
                if (recipients==null) {
                    throw new NotAvailableException("Address provider returned "+
                                                    "null for recipients");
                }
                if (recipients.isEmpty()) {
                    logger.logp(Level.INFO,
                                CLASS,
                                "setUp",
                                "No recipients for mailing",
                                new Object[] { this });
                }
                
                // Sorting also removes duplicates: recipients that RecipientComparator reports as
                // equal end up as a single entry.
                TreeSet sortedRecipients = new TreeSet(new RecipientComparator());
                sortedRecipients.addAll(recipients);
                
                remainingAddresses.addAll(sortedRecipients);
            }
            catch (NotAvailableException exception) {
                NewsLetterServerImpl.logger.log(Level.FINE,
                                                "No addresses available "+
                                                "for mailing",
                                                new Object [] { exception } );
                throw exception;
            }
            
            // The lists are written only after remainingAddresses is filled, so the files never
            // hold a half-built recipient list.
            storeAllAddresses();
            
            originator = new FileBackedString
                (settings.getOriginator(),
                 new File(workingDirectory, "originator"));
            originator.update();
            
            // Every new mailing starts as "Queued". getBatch moves it to "Sending", and
            // finishBatch, fail or stop end it.
            status = new FileBackedString("Queued",
					  new File(workingDirectory, 
						   "status"));
            status.update();                
        }
        catch (IOException e) {
            server.log(e);
            cleanUp();
            throw e;
        }
        catch (IllegalStateException e) {
            server.log(e);
            cleanUp();
            throw e;
        }
    }
    
    /**
     * Load data about the object from disk.
     **/
    public void recover(NewsLetterServerImpl server,
                        String id, File workingDirectory)
        throws IOException, IllegalStateException {
        
        //first just store the contents and reference to the directory.
        this.workingDirectory = workingDirectory;
        
        //store server reference
        this.server = server;
        
        //store id too
        this.id = id;
        
        //get the batch size from server.
        this.batchSize = server.getDefaultBatchSize();
            
        // The lists must be recovered before batchNotFinished. Otherwise an interrupted batch read
        // from disk would not be moved into failedBatchAddresses.
        makeAddressFiles();
            
        //recover lists of addresses
            
        remainingAddresses.recover();
        failedAddresses.recover();
        sentAddresses.recover();
        batchAddresses.recover();
        failedBatchAddresses.recover();
            
            
        //there's an active batch.  Add it's contents to the 
        //failed batches queue
        batchNotFinished();
            
        status = new FileBackedString("placeholder",
                                      new File(workingDirectory,"status"));
        // The status must be recovered before isFinished is called below, and it must be one of
        // validStates or the recovery is rejected.
        status.recover();
        // if it's in an invalid state, this will throw an exception.
        if (!validStates.contains(status.string)) 
            throw new IllegalStateException("status file indicates invalid state");
            
        originator= new FileBackedString("placeholder",
                                         new File(workingDirectory,
                                                  "originator"));
        originator.recover();
        
        startDate = new FileBackedDate(new File(workingDirectory, "startDate"));
        startDate.recover();
        customHeaders = new FileBackedInternetHeaders
            (new File(workingDirectory, "headers"));
        customHeaders.recover();

	// finishedDate is read only for finished mailings that have the file; a stopped mailing has
	// none. Otherwise it stays null, and getFinishedDate returns null.
	if (isFinished() && new File(workingDirectory, "finishedDate").exists()) {
	    finishedDate = new FileBackedDate(new File(workingDirectory, 
						       "finishedDate"));
	    finishedDate.recover();
	}
    }
    
    synchronized void overrideHeaders(MailHeaders headers) {
        contents.setHeaders(headers);
    }
    
    /**
     * Clean up the mailing - delete all relevant files from disk.
     **/
    public synchronized void cleanUp()
        throws IOException {

        //clean up
        FileUtil.removeDirectoryRecursively(workingDirectory);
    }
    
    int batchSize = 100;
    FileBackedInternetHeaders customHeaders;
    String id;
    FileBackedString status;
    FileBackedString originator;
    
    public synchronized String getOriginator() {
	return originator.string;
    }

    /**
     * The provider of the mailing's content.
     **/
    protected abstract ContentProvider getContentProvider();

    private Thread activeBatchThread = null;
    
    private String batchParameter;
    MIMEMessage contents;
    byte[] encodedMessage;
    

    /**
     * Get the contents of the current batch.
     * @param param a parameter for the content to be included.
     */
    public synchronized byte[] getContent(String param) 
        throws NotAvailableException, NoContentForParameterException {
        // New content is fetched when param and batchParameter differ (nulls compared safely in
        // both directions) or when nothing is loaded yet. When both are null, a fetch happens only
        // if contents is null.
        try {
            // fetch new content when the parameter differs or nothing is loaded
            if (batchParameter != null && !batchParameter.equals(param)
                || param != null && !param.equals(batchParameter)
                || contents == null) {
                logger.logp(Level.FINEST,
                            CLASS,
                            "getContent",
                            "Getting new content",
                            new Object[] { this , batchParameter });
                // The cached bytes are cleared first so that bytes encoded from the previous
                // content are never returned for the new parameter.
                encodedMessage = null;
                fetchContent(param);
            }

            // The encoded message is cached and reused across calls until the content changes or
            // the mailing finishes.
            if (encodedMessage == null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                contents.writeTo(baos);

                encodedMessage = baos.toByteArray();
            }

            logger.logp(Level.FINEST, CLASS, "getContent", 
                        "Contents for mailing",
                        new Object [] {this, contents });
        }
        catch (IOException e) {
            // An IOException marks the mailing as Broken, and the method then returns whatever
            // encodedMessage holds, which can be null.
            fail(e);
        }
        return encodedMessage;
    }
    
    /**
     * Get the content for the given parameter from the content provider
     * and apply the custom headers to it.
     **/
    protected void fetchContent(String param) 
        throws NotAvailableException, NoContentForParameterException {
        // contents is cleared first so that if the provider throws, the next getContent call
        // fetches again instead of reusing the old content.
        contents = null;

        contents = getContentProvider().getContent(param);

        // The custom headers are applied again on every fetch, because each fetch replaces
        // contents with a fresh message.
        overrideHeaders(customHeaders.headers);            
    }
    
    
    protected abstract Collection getDefaultRecipients(Caller caller)
        throws NotAvailableException, PermissionDeniedException, 
        InvalidSessionKeyException;
    
    
    /**
     * Get the full Iterator, which is used for BatchMail to send the next
     * batch.
     **/
    synchronized Iterator getBatch()  
        throws IOException, IllegalStateException, InterruptedException, 
        NotAvailableException, NoContentForParameterException {
            
        // Only one thread owns a batch at a time. Calling this again from the owning thread before
        // finishBatch throws, while other threads wait on this mailing.
        Iterator iterator;

	// Only one thread at a time is allowed to own a batch; the
	// mailing's own lock is used to coordinate this.
	synchronized (this) {
	    if (activeBatchThread == Thread.currentThread()) {
		throw new IllegalStateException( 
		    "Must not get a batch before finishing the last batch.");
	    } else while (activeBatchThread != null) {
		// We are not the owner of the batch, so wait until the
		// owning thread finishes its batch.
		wait();
	    }

	    // Make the current thread the owner of the batch.
	    
	    activeBatchThread = Thread.currentThread();
    
	    //get an iterator from remainingAddresses
	    logger.logp(Level.FINER,
			CLASS,
			"getBatch",
			"Making batch from remaining",
			new Object [] { new Integer(batchSize), 
					new Integer(remainingAddresses.size()) });
    
	    // The first address is taken before the loop and then up to batchSize more, so a batch
	    // holds at most batchSize + 1 addresses. For example, with batchSize 100 a batch can hold
	    // 101 addresses.
	    Iterator addresses = remainingAddresses.iterator();		
	    if (addresses.hasNext()) {
		Recipient address = (Recipient) addresses.next();
            
		address.getParameter();
            
		int addressCount = 0;
		batchAddresses.add(address);
		addresses.remove();
            
		while (addressCount<batchSize && addresses.hasNext()) {
		    address = (Recipient) addresses.next();
		    batchAddresses.add(address);
		    addresses.remove();
		    addressCount++;
		}
		if (logger.isLoggable(Level.FINER)) {
		    logger.logp(Level.FINER,
				CLASS,
				"getBatch",
				"Made batch",
				new Object [] { new Integer(addressCount)});
		}
	    } else {
		logger.finest("There were no remaining addresses");
	    }

	    // Addresses have already moved from remaining to batch in memory. Both files are written
	    // so that a restart finds them in the batch, where recover treats them as uncertain.
	    try {
		remainingAddresses.update();
		batchAddresses.update();            
        
		status.string = "Sending";
		status.update();
            
		//Do only if it is the first batch
		if (actualStartDate == null) {
		    actualStartDate = new FileBackedDate(
			new Date(), new File(workingDirectory, "actualStartDate"));
		    actualStartDate.update();
		}
	    } catch (IOException exception) {
		//fail is called before the throw, and activeBatchThread 
		//is set to null
		fail(exception);
		// Ownership is released on a write failure so that the same thread can ask for a batch
		// again without getting the IllegalStateException.
		activeBatchThread = null;
		throw exception;
	    }
	    // The caller iterates over a copy, so handleResult can remove entries from batchAddresses
	    // while the caller is still sending.
	    iterator = new ArrayList(batchAddresses.list).iterator();            
        
	}    
        
        return iterator;
    }
    

    /**
     * The count is kept only in memory, so it starts again from zero after recover. The mailing
     * fails on the 31st counted failure.
     */
    int failureCount = 0;
    static final int FAILURE_COUNT_LIMIT = 30;
    /**
    * Used by BatchMail.
    * This method should update all the internal addresses lists.
    * BatchMail is responsible for calling finishBatch at the end of the batch.
    **/
    public synchronized void handleResult(MailResult result)
        throws IOException {
        //should be able to assume that result lists
        //are disjunct.
    
        remainingAddresses.addAll(result.unsentAddresses());
        // Unsent addresses go back to the end of remainingAddresses and are retried in a later
        // batch.
        failedAddresses.addAll(result.failedAddresses());
        sentAddresses.addAll(result.sentAddresses());
    
        //and update batchAddresses
        batchAddresses.removeAll(result.unsentAddresses());
        batchAddresses.removeAll(result.failedAddresses());
        batchAddresses.removeAll(result.sentAddresses());
        
        // A permanent failure breaks the mailing at once. A failure with a reason that is not
        // transient is counted toward FAILURE_COUNT_LIMIT, and transient failures are not counted.
        if (result.permanentFailure()) {
            logger.logp(Level.WARNING,
                        CLASS,
                        "handleResult",
                        "Mailing failed, giving up.",
                        new Object[] { this,
                                       result.failureReason() });
            fail(result.failureReason());
        }
        else if (result.failureReason() != null &&
                 !result.transientFailure()) {
            maybeFailure(result.failureReason());
        }
    }
        
    synchronized void finishBatch() 
        throws IOException {
            
	// Any address still in the batch was not reported in any result and is dropped from every list
	// when the batch is cleared.
	synchronized (batchAddresses) {
	    // discard the batch we just finished
	    batchAddresses.clear();
	    batchAddresses.update();
	    remainingAddresses.update();
	    sentAddresses.update();
	    failedAddresses.update();
            
	    //is it finished?
	    if (remainingAddresses.isEmpty()) {
		// The mailing is complete when no addresses remain. The cached encoded message is released
		// because no more batches will need it.
		finishedDate = new FileBackedDate(new Date(), 
						  new File(workingDirectory, 
							   "finishedDate"));
		finishedDate.update();
		
		server.log("Mailing "+id+" finished!");
		status.string = "Finished";
		status.update();
		encodedMessage = null;
	    }
	    // notify wakes only one waiting thread, which matches the rule that only one thread owns a
	    // batch at a time.
	    activeBatchThread = null; // Release the lock
	    notify(); // Wake up any waiting threads
	}
    }

    /**
     * This has no synchronization of its own; the shown callers reach it from within synchronized
     * handleResult.
     */
    protected void maybeFailure(String reason)
        throws IOException {
        failureCount++;

        if (failureCount>FAILURE_COUNT_LIMIT) {
            logger.logp(Level.WARNING,
                        CLASS,
                        "maybeFailure",
                        "Mailing had too many failures, giving up.",
                        new Object[] { new Integer(failureCount),
                                       reason });
            fail(reason);
        }
    }
        
    /** 
     * The batch was not finished - add it's contents to the
     * failedBatchAddresses file.
     **/
    protected void batchNotFinished()
        throws IOException {
        // failedBatchAddresses is written before the batch file is emptied on disk. If the process
        // stops between the two writes, the addresses are in both files rather than in neither.
        failedBatchAddresses.addAll(batchAddresses.getList());
        //then clean out the batchAddresses file
        batchAddresses.clear();
            
        failedBatchAddresses.update();
        batchAddresses.update();
    }
        
    /**
     * Get the top directory of the Mailing.
     **/
    protected File getWorkingDirectory() {
        return workingDirectory;
    }
    
    /**
     * getMessage may be null, in which case a null reason is passed on.
     */
    public void fail (Exception exception) {
        fail(exception.getMessage());
        server.log(exception);
    }
    
    /**
     * Errors while writing the status or the reason are only logged, so the in-memory status is
     * "Broken" even if the file is not updated.
     */
    public void fail (String reason) {
	server.log("Mailing " + getId() + " failed.");
        status.string = "Broken";
        
	try {
	    status.update();
            
	    FileBackedString failureReason = 
		new FileBackedString(reason, 
				     new File(workingDirectory, 
					      "failureReason"));
	    failureReason.update();
	}
	catch (IOException e) {
	    server.log(e);
	}
    }

    FileBackedDate finishedDate = null;
    FileBackedDate startDate;
    FileBackedDate actualStartDate;

    /**
     * This returns null until the mailing has finished, or after recovering a mailing that is not
     * finished.
     */
    public java.util.Date getFinishedDate() {
	if(finishedDate != null) 
	    return finishedDate.date;
	return null;
    }

    public java.util.Date getStartDate() {
	return startDate.date;
    }

    /**
     * This returns null until the first batch has been made.
     */
    public java.util.Date getActualStartDate() {
	if(actualStartDate != null)
	    return actualStartDate.date;
	else 
	    return null;
    }
    
    public synchronized boolean isActive() {
        return isActiveStatus(status.string);
    }

    public synchronized String getId() { 
        return id; 
    }

    public synchronized String getStatus() {
        return status.string;
    }
    
    public synchronized boolean isFinished() {
        return isFinishedStatus(status.string);
    }

    public synchronized int getNumberSent() { 
        return sentAddresses.size();
    }
    
    synchronized Collection getSent() { 
        return sentAddresses.getList();
    }
    
    FileBackedList remainingAddresses;
    FileBackedList failedAddresses;
    FileBackedList sentAddresses;
    FileBackedList batchAddresses;
    FileBackedList failedBatchAddresses;

    public synchronized int getNumberErrors() { 
        return failedAddresses.size();
    }

    synchronized Collection getFailed() { 
        return failedAddresses.getList();
    }

    /**
     * The uncertain count adds the current batch and the batches interrupted before a restart.
     */
    public synchronized int getNumberUncertain() { 
        return batchAddresses.size()+
            failedBatchAddresses.size();
    }
    
    synchronized Collection getUncertain() { 
        return batchAddresses.getList();
    }

    public synchronized int getNumberRemaining() { 
        return remainingAddresses.size();
    }
    
    synchronized Collection getRemaining() { 
        return remainingAddresses.getList();
    }
    
    public synchronized void stop() {
	// This uses the same status as a completed mailing but writes no finishedDate and leaves the
	// address lists unchanged.
	status.string = "Finished";
	try {
	    status.update();
	}
	catch (IOException e) {
	    server.log("Failed to stop mailing");
	    server.log(e);
	}
    }

}
