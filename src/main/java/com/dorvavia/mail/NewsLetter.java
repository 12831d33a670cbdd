package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * A newsletter: where its content and recipients come from, and the mailings sent of it.
 */
@PublicApi
public interface NewsLetter
{
    String getId();

    String getName();

    String getDescription();

    String getOriginator();

    /**
     * The batch size in use: the newsletter's own or the server's default.
     */
    int getBatchSize();

    /**
     * The newsletter's own batch size; negative when the server's default applies.
     */
    int getBatchSizeSetting();

    ContentProvider getContentProvider();

    AddressProvider getAddressProvider();

    /**
     * The mailings of this newsletter, oldest first.
     */
    List getMailingHistory();
}
