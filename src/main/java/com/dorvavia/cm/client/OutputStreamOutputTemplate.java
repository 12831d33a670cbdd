package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Object model of a Dorvavia OutputTemplate used to render binary data.
 */
@PublicApi
public interface OutputStreamOutputTemplate
    extends OutputTemplate
{
        /**
         * Render the OutputTemplate into an OutputStream.
         *
         * @param contentIds The Contents to render through this OutputTemplate
         * @param mode The output template mode to render under.
         * @param out Where to write the output.
         * @return The number of bytes written.
         */
    long render(ContentId[] contentIds, String mode, OutputStream out)
        throws CMException, IOException;
}
