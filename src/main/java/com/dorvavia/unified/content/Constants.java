/*
 * Holds the content type string that identifies the unified XML format.
 */
package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class Constants {
    public static final String DORVAVIA_UNIFIED_XML_CONTENT_TYPE =
        "application/x-dorvavia-unified+xml";
}
