package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Tracks one mailing of a newsletter. Its recipient lists are fetched from the NewsLetterServer by id.
 */
@PublicApi
public interface Mailing extends MailCommon
{
    String getNewsLetterId();

    NewsLetter getNewsLetter();
}
