package com.dorvavia.content.representation;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Applies a representation object to the state and metadata of a content.
 *
 * @param <T> the type of the object to apply 
 */
@PublicApi
public interface RepresentationConsumer<T> {
    
    /**
     * The context lets the consumer create referenced content and open files relative to the
     * context directory.
     */
    void consumeRepresentation(T newData, Context context);

}
