/*
 * An operation failure raised when a URL path segment alias cannot be looked up or bound.
 */
package com.dorvavia.cm.alias;

import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class InvalidUrlPathSegmentException extends OperationFailureException {
    public InvalidUrlPathSegmentException(String string) {
        super(string);
    }
}
