/*
 * Exposes an object's text as a single string, marked as public API.
 */
package com.dorvavia.textmining;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface TextRepresentation {
    public String getTextRepresentation();
}
