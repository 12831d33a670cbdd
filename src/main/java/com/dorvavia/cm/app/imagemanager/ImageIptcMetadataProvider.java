/*
 * Supplies an image's IPTC metadata as a raw, untyped map.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
public interface ImageIptcMetadataProvider {
    Map getIptcMetadata();
}
