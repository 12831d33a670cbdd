/*
 * Bundles a stream of generated image data with the file information describing it, as
 * CachingImageGenerator returns for cached results; both values are stored unchanged.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.InputStream;

@PublicApi
public class GeneratedImage {
    private final InputStream _inputStream;
    private final ContentFileInfo _contentFileInfo;

    public GeneratedImage(InputStream inputStream, ContentFileInfo contentFileInfo) {
        _inputStream = inputStream;
        _contentFileInfo = contentFileInfo;
    }

    public InputStream getInputStream() {
        return _inputStream;
    }

    public ContentFileInfo getContentFileInfo() {
        return _contentFileInfo;
    }
}
