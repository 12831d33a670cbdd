/*
 * Builds a mail either fresh from settings and a message, or recovered from its working directory
 * after a restart. The fresh path runs setUp, then serializes the message, wrapped in a
 * ConstantContentProvider, to contentProvider.object. The recovering path reads the shared state
 * and that same file back. Content then comes from getContentProvider, and recipients come only
 * from the settings, since getDefaultRecipients is empty. toExternal hands clients a snapshot that
 * includes the recipient lists.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.ContentProvider;
import com.dorvavia.mail.MIMEMessage;
import com.dorvavia.mail.Mail;
import com.dorvavia.mail.MailSettings;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.util.NotAvailableException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A single message sent to the recipients of its settings. The message is kept in the working
 * directory, so an unfinished mail is sent on after a restart.
 */
public class MailInternal extends MailInternalCommon {

    /**
     * Set by both constructors when they succeed, so getContentProvider can rely on it being
     * present.
     */
    private FileBackedContentProvider contentProvider;

    public MailInternal(NewsLetterServerImpl server, String id, File workingDirectory,
            MailSettings settings, MIMEMessage message, Caller caller)
            throws IllegalStateException, IOException, NotAvailableException {
        try {
            setUp(server, id, workingDirectory, settings, caller);
        } catch (PermissionDeniedException e) {
            throw new NotAvailableException(e.getMessage(), e);
        } catch (InvalidSessionKeyException e) {
            throw new NotAvailableException(e.getMessage(), e);
        }
        try {
            contentProvider = new FileBackedContentProvider(new ConstantContentProvider(message),
                    new File(workingDirectory, "contentProvider.object"));
            // Written immediately so a restart finds the message; if writing fails, cleanUp runs
            // before the IOException propagates.
            contentProvider.update();
        } catch (IOException e) {
            cleanUp();
            throw e;
        }
    }

    public MailInternal(NewsLetterServerImpl server, String id, File workingDirectory)
            throws IOException, IllegalStateException {
        recover(server, id, workingDirectory);
        // The file name must match the one used when the mail was created; if the file is missing,
        // recover() throws IOException.
        contentProvider = new FileBackedContentProvider(new File(workingDirectory, "contentProvider.object"));
        contentProvider.recover();
    }

    protected ContentProvider getContentProvider() {
        return contentProvider.get();
    }

    /**
     * A mail has only the recipients of its settings.
     */
    protected Collection getDefaultRecipients(Caller caller) {
        return Collections.EMPTY_LIST;
    }

    /**
     * Synchronized on the same mail as the External constructor's block, so the snapshot is not
     * taken in the middle of a change.
     */
    synchronized public Mail toExternal() {
        return new External(this);
    }

    /**
     * The client's view of a mail, with its recipient lists.
     */
    static class External extends MailExternalCommon implements Mail {
        private static final long serialVersionUID = 1L;

        private final List failed;
        private final List sent;
        private final List remaining;
        private final List uncertain;

        External(MailInternal mail) {
            super(mail);
            synchronized (mail) {
                // The casts assume the base class returns Lists; any other Collection would throw
                // ClassCastException here.
                failed = (List) mail.getFailed();
                sent = (List) mail.getSent();
                remaining = (List) mail.getRemaining();
                uncertain = (List) mail.getUncertain();
            }
        }

        public Collection getFailedRecipients() {
            return failed;
        }

        public Collection getSentRecipients() {
            return sent;
        }

        public Collection getRemainingRecipients() {
            return remaining;
        }

        public Collection getUncertainRecipients() {
            return uncertain;
        }
    }
}
