/*
 * Holds one newsletter's settings, each kept in a file-backed wrapper stored under the
 * newsletter's own working directory. Setters change the wrapped values, and update writes name,
 * address provider, batch size, content provider, headers, description and originator to their
 * files. The mailing history is written separately, each time addMailing adds an id. One
 * constructor creates a new directory and its files. The other rebuilds the object from an
 * existing directory, converting one that lacks contentProvider.object into an HTTP content
 * provider built from its contentURL and headers files.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.AddressProvider;
import com.dorvavia.mail.ContentProvider;
import com.dorvavia.mail.ContentProviderFactory;
import com.dorvavia.mail.Header;
import com.dorvavia.mail.HttpContentProvider;
import com.dorvavia.mail.MailHeaders;
import com.dorvavia.mail.NewsLetter;
import com.dorvavia.mail.NewsLetterSettings;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.util.NotAvailableException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All data isn't persisted at the same time but only when update is called.
 */
public class NewsLetterInternal implements NewsLetter {
    /**
     * Passed to logp as the source class name.
     */
    static String CLASS = NewsLetterInternal.class.getName();

    static Logger logger = Logger.getLogger(CLASS);

    /**
     * Parent of every per-field file, so a newsletter's whole state lives in this one directory.
     */
    File workingDirectory;

    FileBackedInternetHeaders headers;

    FileBackedString name;

    FileBackedString description;

    FileBackedContentProvider contentProvider;

    FileBackedAddressProvider addressProvider;

    /**
     * A negative value means no batch size of its own; getBatchSize then uses the server's
     * default.
     */
    FileBackedInt defaultBatchSize;

    String id;

    FileBackedString originator;

    /**
     * Ids of mailings sent for this newsletter; update does not write it, addMailing does.
     */
    FileBackedList mailingHistory;

    /**
     * Supplies the fallback batch size.
     */
    NewsLetterServerImpl server;

    /**
     * @throws IOException
     *             if files cant be created or written to the file system.
     */
    NewsLetterInternal(NewsLetterServerImpl server, String id,
            File workingDir, NewsLetterSettings settings) throws IOException {
        // Delegates to the full constructor, which creates the directory and starts the batch size
        // at -1. It then applies the settings' batch size and calls update, so every field's file
        // exists on disk before the constructor returns.
        this(server, id, workingDir, settings.getName(), settings
                .getDescription(), settings.getContentProvider(), settings
                .getAddressProvider(), settings.getOriginator());

        setBatchSize(settings.getBatchSize());

        update();
    }

    public int getBatchSize() {
        // For example, a stored -1 returns the server's default, while a stored 50 returns 50; 0
        // is returned as is.
        if (defaultBatchSize.integer < 0) {
            return server.getDefaultBatchSize();
        }

        return defaultBatchSize.integer;
    }

    /**
     * Returns the stored value unchanged, including -1 when it is unset.
     */
    public int getBatchSizeSetting() {
        return defaultBatchSize.integer;
    }

    public void setBatchSize(int batchSize) {
        defaultBatchSize.integer = batchSize;
    }

    public String getId() {
        return id;
    }

    public void setAddressProvider(AddressProvider newAddressProvider) {
        addressProvider.set(newAddressProvider);
    }

    public void setName(String newName) {
        name.string = newName;
    }

    public void setOriginator(String newOriginator) {
        originator.string = newOriginator;
    }

    public void setContentProvider(ContentProvider contentProvider) {
        this.contentProvider.set(contentProvider);
    }

    public String getDescription() {
        return description.string;
    }

    public void setDescription(String newDescription) {
        // A null description is stored as an empty string; the other string setters store null as
        // given.
        if (newDescription == null)
            newDescription = "";

        this.description.string = newDescription;
    }

    /**
     * @throws IOException
     *             if files cant be created or written to the file system.
     */
    public NewsLetterInternal(NewsLetterServerImpl server, String id,
            File workingDirectory, String name, String description,
            ContentProvider contentProvider,
            AddressProvider addressProvider, String originator)
            throws IOException {
        this.workingDirectory = workingDirectory;

        // mkdir returns false when the directory already exists, and also when it cannot be
        // created at all; both cases end in this exception. This keeps two newsletters from
        // sharing one set of files.
        if (!workingDirectory.mkdir())
            throw new IllegalStateException(
                    "Attempt to create newsletter with reused ID: "
                            + workingDirectory.getPath());

        this.server = server;
        this.id = id;
        this.name = new FileBackedString(name, new File(workingDirectory,
                "name"));
        this.description = new FileBackedString(description, new File(
                workingDirectory, "description"));
        this.addressProvider = new FileBackedAddressProvider(addressProvider,
                new File(workingDirectory, "addressProvider.object"));
        this.contentProvider = new FileBackedContentProvider(contentProvider,
                new File(workingDirectory, "contentProvider.object"));
        // Starts unset (-1), so the server default applies until a batch size is set.
        defaultBatchSize = new FileBackedInt(-1, new File(workingDirectory,
                "batchSize"));
        // Headers start empty; setHeaders is the only method here that fills them.
        headers = new FileBackedInternetHeaders(new MailHeaders(), new File(
                workingDirectory, "headers"));
        this.originator = new FileBackedString(originator, new File(workingDirectory,
               "originator"));
        // The history starts empty; its file is written the first time addMailing succeeds.
        mailingHistory = new FileBackedList(new ArrayList(), new File(workingDirectory,
                "mailingHistory"), null);
    }

    /**
     * @throws IOException
     *             if any of the files cant be recovered from the file system
     */
    public NewsLetterInternal(NewsLetterServerImpl server, String id,
            File workingDirectory) throws IOException {
        // Each field is read back from its file with recover, so every file must already exist,
        // apart from the two that are handled specially below.
        this.workingDirectory = workingDirectory;
        this.server = server;
        this.id = id;

        name = new FileBackedString(new File(workingDirectory, "name"));
        name.recover();

        description = new FileBackedString(new File(workingDirectory,
                "description"));
        description.recover();

        addressProvider = new FileBackedAddressProvider(new File(
                workingDirectory, "addressProvider.object"));
        addressProvider.recover();

        File contentProviderFile = new File(workingDirectory,
                "contentProvider.object");

        // handling old script newsletter
        if (contentProviderFile.exists()) {
            contentProvider = new FileBackedContentProvider(new File(
                    workingDirectory, "contentProvider.object"));
            contentProvider.recover();
        } else {
            FileBackedString contentURL;

            contentURL = new FileBackedString(new File(workingDirectory,
                    "contentURL"));
            contentURL.recover();
            HttpContentProvider provider = ContentProviderFactory
                    .makeHttpContentProvider(new URL(contentURL.string));
            headers = new FileBackedInternetHeaders(new File(workingDirectory,
                    "headers"));
            headers.recover();
            provider.setHeaders(headers.headers.getAllHeaders());

            contentProvider = new FileBackedContentProvider(provider,
                    contentProviderFile);
            contentProvider.update();
        }

        File mailingHistoryFile = new File(workingDirectory, "mailingHistory");
        // A missing history file just means no mailings yet; the empty list is not written here.
        if (mailingHistoryFile.exists()) {
            mailingHistory = new FileBackedList(mailingHistoryFile, null);
        } else {
            mailingHistory = new FileBackedList(new ArrayList(),
                    mailingHistoryFile, null);
        }

        defaultBatchSize = new FileBackedInt(new File(workingDirectory,
                "batchSize"));
        defaultBatchSize.recover();

        // Loaded for both branches; in the legacy branch this replaces the headers read above.
        headers = new FileBackedInternetHeaders(new File(workingDirectory,
                "headers"));
        headers.recover();
        
        originator = new FileBackedString(new File(workingDirectory, "originator"));
        originator.recover();
    }

    /**
     * Writes the fields one by one; if one write throws, the fields after it keep their old files.
     */
    public void update() throws IOException {
        name.update();
        addressProvider.update();
        defaultBatchSize.update();
        contentProvider.update();
        headers.update();
        description.update();
        originator.update();
    }

    /**
     * Each header is set on the in-memory headers, which reach disk only on the next update.
     */
    void setHeaders(Iterator newHeaders) {
        while (newHeaders.hasNext()) {
            Header header = (Header) newHeaders.next();

            headers.headers.setHeader(header);
        }
    }

    public Collection getRecipients(Caller caller) throws NotAvailableException,
            PermissionDeniedException, InvalidSessionKeyException {
        // Without an address provider this throws NotAvailableException. Otherwise the caller is
        // passed on, and the provider may reject it with the permission or session exceptions.
        AddressProvider ap = addressProvider.get();

        if (ap == null)
            throw new NotAvailableException("Address provider is not set");

        return ap.getAddresses(caller);
    }

    public ContentProvider getContentProvider() {
        return contentProvider.get();
    }

    public String getName() {
        return name.string;
    }
    
    public String getOriginator() {
        return originator.string;
    }

    public AddressProvider getAddressProvider() {
        return addressProvider.get();
    }

	/**
	 * Replaces every setting with the values from settings, then persists them all with update.
	 */
	public void setFrom(NewsLetterSettings settings) throws IOException {
        setBatchSize(settings.getBatchSize());
        setAddressProvider(settings.getAddressProvider());
        setName(settings.getName());
        setContentProvider(settings.getContentProvider());
        String desc = settings.getDescription();
        setDescription(desc);
        setOriginator(settings.getOriginator());
        
        update();
	}

	public NewsLetterExternal toExternal() {
		return new NewsLetterExternal(this);
	}

    File getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * Synchronized so that the contains check and the add happen together, and a duplicate id is
     * ignored. A write failure is only logged, so the id stays in memory even if the file was not
     * updated.
     */
    synchronized public void addMailing(MailingInternal mailing) {
        if (!mailingHistory.contains(mailing.getId())) {
            System.err.println("Adding mailing " + mailing);
            mailingHistory.add(mailing.getId());

            try {
                mailingHistory.update();
            } catch (IOException e) {
                logger.logp(Level.SEVERE, CLASS, "addMailing",
                        "Failed to add mailing " + mailing.getId()
                                + " to history due to IO exception", new Object[] {e});
            }
        }
    }

    /**
     * Returns the ids held by the file-backed list, including those recovered from disk.
     */
    public List getMailingHistory() {
        return mailingHistory.getList();
    }
}
