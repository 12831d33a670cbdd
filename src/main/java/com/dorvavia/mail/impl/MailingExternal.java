/*
 * Serializable snapshot of a MailingInternal that copies its newsletter id at construction. The
 * NewsLetterExternal object is attached separately through the package-private setter, so
 * getNewsLetter returns null until setNewsLetter is called.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.Mailing;
import com.dorvavia.mail.NewsLetter;

import java.io.Serializable;

public class MailingExternal extends MailExternalCommon implements Mailing,
        Serializable {
    private String newsLetterId;

    public MailingExternal(MailingInternal mailing) {
        super(mailing);
        newsLetterId = mailing.getNewsLetter().getId();
    }

    public String getNewsLetterId() {
        return newsLetterId;
    }

    private NewsLetterExternal newsLetter = null;

    void setNewsLetter(NewsLetterExternal newNewsLetter) {
        newsLetter = newNewsLetter;
    }

    public NewsLetter getNewsLetter() {
        return newsLetter;
    }
}
