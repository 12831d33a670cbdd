package com.dorvavia.data;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Counterpart to {@link CustomModelController}. While that controller mostly does projection of a content onto
 * a model this instance write an altered model to a source.
 *
 */
@PublicApi
public interface CustomModelWriteController {
    /**
     * Creates a new content from the given model.
     *
     * @param context make normal references within the server available to a client of course.
     * @param model the model to create the content from.
     * @return the id of the newly created content.
     * @throws CustomModelException for all kinds of client-errors and server-runtime errors
     * @throws CMException for internal server errors
     */
    public VersionedContentId createFromCustomModel(CustomModelContext context, Model model)
            throws CustomModelException, CMException;

    /**
     * Updates the given content from the given model.
     * @param context to get the server runtime parts that the client may need
     * @param model the model to write onto the content.
     * @param id is the content id of the about-to-be-updated content.
     * @return the resulting ID
     * @throws CustomModelException for all kinds of client-errors and server-runtime errors
     * @throws CMException for internal server errors
     */
    public VersionedContentId updateFromCustomModel(CustomModelContext context, Model model,
            ContentId id) throws CustomModelException, CMException;
}
