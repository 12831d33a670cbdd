/*
 * Unchecked exception for render failures; its four constructors mirror RuntimeException, taking a
 * message, a cause, both or neither.
 */
package com.dorvavia.render;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class RenderException extends RuntimeException {
    public RenderException() {
    }

    public RenderException(String msg) {
        super(msg);
    }

    public RenderException(Throwable e) {
        super(e);
    }

    public RenderException(String msg, Throwable e) {
        super(msg, e);
    }
}
