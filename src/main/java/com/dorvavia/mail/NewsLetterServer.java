/*
 * Declares the remote operations a client runs against the newsletter server. Every method takes
 * the Caller whose permissions are checked and declares PermissionDeniedException. A newsletter is
 * created from NewsLetterSettings and then mailed, which gives a Mailing whose progress and
 * per-outcome recipient lists are later fetched by id. A single MIMEMessage is sent as a Mail
 * instead. The inherited NewsLetterSecurity methods provide the permission checks themselves.
 */
package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.util.NotAvailableException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * The newsletter server's remote interface: newsletters, mailings of them and single mails.
 */
@PublicApi
public interface NewsLetterServer extends NewsLetterSecurity
{
    NewsLetter createNewsLetter(NewsLetterSettings settings, Caller caller)
        throws RemoteException, IOException, IllegalArgumentException, PermissionDeniedException;

    void configureNewsLetter(NewsLetter newsLetter, NewsLetterSettings settings, Caller caller)
        throws RemoteException, IOException, InvalidIdException, PermissionDeniedException;

    void removeNewsLetter(String id, Caller caller)
        throws RemoteException, PermissionDeniedException;

    /**
     * A Collection of NewsLetter.
     */
    Collection getAllNewsLetters(Caller caller)
        throws RemoteException, PermissionDeniedException;

    NewsLetter getNewsLetter(String id, Caller caller)
        throws RemoteException, PermissionDeniedException;

    /**
     * Passes no MailingSettings; as MailingSettings states, a mailing without recipients takes
     * them from the newsletter's address provider.
     */
    Mailing mail(NewsLetter newsLetter, Caller caller)
        throws IOException, ServerBrokenException, NotAvailableException, RemoteException,
               PermissionDeniedException;

    Mailing mail(NewsLetter newsLetter, MailingSettings settings, Caller caller)
        throws ServerBrokenException, NotAvailableException, IOException, RemoteException,
               PermissionDeniedException;

    /**
     * Sends one message rather than a newsletter, so the recipients are only those in the
     * settings; MailInternal.getDefaultRecipients returns an empty list.
     */
    Mail mail(MIMEMessage message, MailSettings settings, Caller caller)
        throws ServerBrokenException, NotAvailableException, IOException, RemoteException,
               PermissionDeniedException;

    void stopMailing(String id, Caller caller)
        throws RemoteException, PermissionDeniedException;

    /**
     * A Collection of Mailing that are queued or sending.
     */
    Collection getActiveMailings(Caller caller)
        throws RemoteException, PermissionDeniedException;

    Mailing getMailing(String id, Caller caller)
        throws RemoteException, IOException, PermissionDeniedException;

    Mail getMail(String id, Caller caller)
        throws RemoteException, IOException, PermissionDeniedException;

    /**
     * Recipients of a mailing by outcome; null if there is no such mailing.
     */
    Collection getFailedRecipients(String mailingId, Caller caller)
        throws PermissionDeniedException, IOException;

    /**
     * Like getFailedRecipients, this declares no RemoteException; the IOException it declares
     * still covers RMI failures, because RemoteException extends IOException.
     */
    Collection getSentRecipients(String mailingId, Caller caller)
        throws PermissionDeniedException, IOException;

    Collection getUncertainRecipients(String mailingId, Caller caller)
        throws PermissionDeniedException, IOException;

    /**
     * The value a newsletter's getBatchSize falls back to when its own batch size setting is
     * negative.
     */
    int getDefaultBatchSize(Caller caller)
        throws RemoteException, PermissionDeniedException;

    void shutDown(Caller caller)
        throws RemoteException, PermissionDeniedException;
}
