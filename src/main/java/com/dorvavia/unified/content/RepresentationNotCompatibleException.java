/*
 * Incompatibility failure whose status is fixed at 415, carrying only a message and no cause.
 */
package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class RepresentationNotCompatibleException
    extends RepresentationApplicationFailedException {
    public RepresentationNotCompatibleException(String message) {
        // 415 Unsupported Media Type
        super(415, message);
    }
}
