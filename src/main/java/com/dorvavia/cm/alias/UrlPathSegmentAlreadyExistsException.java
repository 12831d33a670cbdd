/*
 * An operation failure raised when a URL path segment alias is bound to other content.
 */
package com.dorvavia.cm.alias;

import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class UrlPathSegmentAlreadyExistsException extends OperationFailureException {

    public UrlPathSegmentAlreadyExistsException(String string) {
        super(string);
    }
}
