/*
 * Abstraction for a binary file whose bytes are read through an input stream.
 */
package com.dorvavia.content.representation;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.FileNotFoundException;
import java.io.InputStream;

@PublicApi
public interface BinaryFile {

    InputStream getInputStream()
        throws FileNotFoundException;
}
