package com.dorvavia.data;

import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This is an interface that helps {@link CustomModelController} in producing output from a invocation. Asked
 * to {@link #map(Model, CustomModelContext)} in a {@link CustomModelControllerMapping} implementation.
 *
 */
@PublicApi
public interface ModelMapper {
    /**
     * Renders a new model from source. ModelMapperNotFound throws 403 here instead of mapping.
     */
    public Model map(Model source, CustomModelContext context) throws CustomModelException;
}
