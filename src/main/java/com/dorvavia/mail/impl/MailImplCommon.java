package com.dorvavia.mail.impl;

import java.io.File;

/**
 * Common base of the server's mails and mailings and their external snapshots.
 */
public abstract class MailImplCommon extends MailingCommon {

    /**
     * Where an internal mail keeps its files; not set in external snapshots.
     */
    transient File workingDirectory;

    /**
     * Called by the mailer's queue when the start date is reached. Nothing to do by default.
     */
    void activate() {
    }
}
