package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.NotAvailableException;

import java.io.Serializable;

/**
 * Implementations must be serializable; getContent maps one search attribute value to one message.
 */
@PublicApi
public interface ContentProvider extends Serializable {

  /**
   * Returns a MIMEMessage with the content for the supplied
   * search attribute value.
   */
    
    MIMEMessage getContent(String searchAttributeValue)
        throws NotAvailableException,
               NoContentForParameterException;

}
