/*
 * Lets an object expose and replace the ModelStoreTransform it holds.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface HasModelStoreTransform {
    void setModelStoreTransform (ModelStoreTransform transform);
    ModelStoreTransform getModelStoreTransform();    
}
