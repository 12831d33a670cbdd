/*
 * Declares how a captured data segment's text and headers are written out.
 */
package com.dorvavia.render;

import java.io.IOException;

public interface RenderResponseOut {

    public void writeResponseText(RenderResponseData data) throws IOException;

    public void writeResponseHeaders(RenderResponseData data)
            throws IOException;
}
