package com.dorvavia.mail.impl;

/** 
 * An interface intended to provide mutable methods to various parts of the
 * newslettersystem while beeing about the same narrowness as the external 
 * NewsLetterServer.
 */
public interface NewsLetterServerInternal {

    /**
     * Lets other newsletter parts report messages and exceptions through the server.
     */
    public void log(String message);
    public void log(Exception ex);

    /** 
     * Removes any reference to a mailing. This is not a way to change the state
     * of the mailing itself.
     */
    public void deactivate(MailInternalCommon mailingInternal);
}
