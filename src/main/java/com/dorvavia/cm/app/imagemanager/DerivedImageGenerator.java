/*
 * Contract for producing derived image bytes from transform parameters and a source file, plus a
 * maximum wait time for render threads.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.FileNotFoundException;

@PublicApi
public interface DerivedImageGenerator {

    public DerivedImageData generateImage(String transformParameters, ContentFileInfo contentFileInfo) throws FileNotFoundException, ImageGenerationFailedException;

    public long getMaxRenderThreadWaitTime();

}
