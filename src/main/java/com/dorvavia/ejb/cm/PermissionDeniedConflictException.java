/*
 * PermissionDeniedException subtype that adds no state; its constructors pass a message and
 * optionally a cause straight to the parent.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.user.server.PermissionDeniedException;

public class PermissionDeniedConflictException extends PermissionDeniedException {
    private static final long serialVersionUID = -4239522861603243086L;

    public PermissionDeniedConflictException(String msg) {
        super(msg);
    }

    public PermissionDeniedConflictException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
