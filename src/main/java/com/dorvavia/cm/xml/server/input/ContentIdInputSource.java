package com.dorvavia.cm.xml.server.input;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Marker interface for Input sources that use ContentIdInputData
 */
@PublicApi
public interface ContentIdInputSource {

}
