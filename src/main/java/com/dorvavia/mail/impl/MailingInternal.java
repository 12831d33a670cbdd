/*
 * A mailing bound to a newsletter, with two paths to a usable object. The creating constructor
 * sets the mailing up from settings, takes the newsletter's originator when its own is empty, and
 * persists the newsletter id to a "newsLetter" file in the working directory. The recovering
 * constructor reads that file back and resolves the newsletter through the server. Both
 * constructors take the batch size from the newsletter. Default recipients and the content
 * provider are delegated to the newsletter, and activation registers the mailing with it.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.ContentProvider;
import com.dorvavia.mail.MailingSettings;
import com.dorvavia.mail.NewsLetter;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.util.NotAvailableException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;

public class MailingInternal extends MailInternalCommon {

    static String CLASS = MailingInternal.class.getName();

    protected NewsLetterInternal newsLetter;

    /**
     * The id is written through FileBackedString.update into the file that the recovering
     * constructor reads.
     */
    synchronized void storeNewsLetterId() throws IOException {
        FileBackedString newsLetterFile = new FileBackedString(
                                                newsLetter.getId(),
                                                new File(workingDirectory, "newsLetter"));
        newsLetterFile.update();
    }

    public MailingInternal(NewsLetterServerImpl server, String id,
                        File workingDirectory,
                        NewsLetterInternal newsLetter,
                        MailingSettings settings,
                        Caller caller)
            throws IllegalStateException,
            IOException,
            NotAvailableException,
            PermissionDeniedException,
            InvalidSessionKeyException {
        // newsLetter is assigned before setUp, so the overrides below that read it work if setUp
        // calls them.
        this.newsLetter = newsLetter;
        setUp(server, id, workingDirectory, settings, caller);
        batchSize = newsLetter.getBatchSize();
        // Only an empty originator is replaced, and the replacement is persisted. A null
        // originator is left unchanged.
        if (originator.string != null && originator.string.length() == 0) {
            originator.string = newsLetter.getOriginator();
            originator.update();
        }
        // If persisting the id fails, cleanUp runs and the same exception is rethrown, so the
        // caller still sees the original cause.
        try {
            storeNewsLetterId();
        } catch (IOException e) {
            cleanUp();
            throw e;
        } catch (IllegalStateException e) {
            cleanUp();
            throw e;
        }
    }

    protected Collection getDefaultRecipients(Caller caller)
            throws NotAvailableException,
            PermissionDeniedException,
            InvalidSessionKeyException {
        Collection recipients = newsLetter.getRecipients(caller);
        logger.log(Level.FINE, "Got recipients",
                new Object[]{new Integer(recipients.size())});
        return recipients;
    }

    public MailingInternal(NewsLetterServerImpl server, String id,
                            File workingDirectory) throws IOException,
            IllegalStateException {
        // recover runs first and provides the working directory state; the newsletter id is then
        // read from the file written by storeNewsLetterId.
        recover(server, id, workingDirectory);
        FileBackedString newsLetterId =
                new FileBackedString("placeholder", new File(workingDirectory,
                        "newsLetter"));
        newsLetterId.recover();
        newsLetter = server.getRealNewsLetter(newsLetterId.string);
        batchSize = newsLetter.getBatchSize();
    }

    protected ContentProvider getContentProvider() {
        return newsLetter.getContentProvider();
    }

    synchronized public MailingExternal toExternal() {
        return new MailingExternal(this);
    }

    public NewsLetter getNewsLetter() {
        return newsLetter;
    }

    /**
     * This is called when the mail queue moves the mailing from waiting to queued.
     */
    void activate() {
        newsLetter.addMailing(this);
    }
}
