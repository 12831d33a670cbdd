package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.Writer;

/**
 * Object model of a Dorvavia OutputTemplate used to render textual data.
 */
@PublicApi
public interface WriterOutputTemplate
    extends OutputTemplate
{
        /**
         * Render the OutputTemplate into a Writer.
         *
         * @param contentIds The Contents to render through this OutputTemplate
         * @param mode The output template mode to render under.
         * @param out Where to write the output.
         * @return The number of characters written.
         */
    long render(ContentId[] contentIds, String mode, Writer out)
        throws CMException, IOException;
}
