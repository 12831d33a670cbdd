package com.dorvavia.data;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Reads the model that represents a content.
 */
@PublicApi
public interface CustomModelController {
    /**
     * Gets the model responsible for a certain content. This method encapsulates lookups, fallbacks, mapping and
     * getting.
     *
     * @param context incoming context
     * @param id content id
     * @return the model we found or further mapped
     * @throws CustomModelException when something goes wrong, forbidden, some missing parameter not included leading to a bad request or some server error occurs
     * @throws CMException for low level server exceptions
     */
    Model getCustomModel(CustomModelContext context, ContentId id) throws CustomModelException, CMException;
}
