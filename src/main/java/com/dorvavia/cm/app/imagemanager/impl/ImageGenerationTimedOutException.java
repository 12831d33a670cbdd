/*
 * A subtype of ImageGenerationFailedException with a message only, so handlers catching the parent
 * type catch it as well.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.app.imagemanager.ImageGenerationFailedException;

public class ImageGenerationTimedOutException
extends ImageGenerationFailedException {
    public ImageGenerationTimedOutException(String message) {
        super(message);
    }
}
