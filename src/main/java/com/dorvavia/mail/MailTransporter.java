package com.dorvavia.mail;

import java.util.Iterator;

/**
 * Delivers an encoded message from an originator to an Iterator of Recipient.
 */
public interface MailTransporter
{
    MailResult send(byte[] message, String originator, Iterator recipients);
}
