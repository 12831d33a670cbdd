package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Settings for one mailing of a newsletter; without recipients the newsletter's address provider
 * supplies them.
 */
@PublicApi
public class MailingSettings extends MailSettings
{
    private static final long serialVersionUID = 1L;
}
