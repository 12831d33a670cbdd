/*
 * Checked exception that always takes a message and optionally a cause, both passed straight to
 * Exception; serialVersionUID is fixed at 1.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Exception thrown when generation of images has failed.
 */
@PublicApi
public class ImageGenerationFailedException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public ImageGenerationFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    public ImageGenerationFailedException(String msg) {
        super(msg);
    }

}
