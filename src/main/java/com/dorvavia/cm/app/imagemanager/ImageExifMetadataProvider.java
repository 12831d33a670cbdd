/*
 * Supplies an image's EXIF metadata as a raw, untyped map.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
public interface ImageExifMetadataProvider {
    Map getExifMetadata();
}
