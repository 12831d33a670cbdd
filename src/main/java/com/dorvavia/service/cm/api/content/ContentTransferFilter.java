package com.dorvavia.service.cm.api.content;

import java.io.Serializable;

/**
 * Tells which parts of a content a ContentTransfer should carry.
 */
public interface ContentTransferFilter extends Serializable
{
    boolean getIncludeContentInfo();

    boolean getIncludeVersionInfo();

    boolean getIncludeContentData();

    /** True if t carries every part this filter asks for. */
    boolean containsRequestedInformation(ContentTransfer t);

    /** A filter asking for the parts either filter asks for. */
    ContentTransferFilter and(ContentTransferFilter filter);
}
