/*
 * Gives each operation of the read and write controller interfaces a default that refuses the
 * request. Each method builds a message naming the operation, the variant when one is set, and the
 * content id or model type, then throws a CustomModelException with status 403. Subclasses
 * override only the operations they support, and the rest keep answering as forbidden.
 */
package com.dorvavia.data;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Provides a base implementation that treats unimplemented methods like the way it is supposed to be for ReadOnly data sources. (403 Forbidden)
 */
@PublicApi
public abstract class AbstractCustomModelController implements CustomModelController,
        CustomModelWriteController {
    /**
     * Never returns a model. The content id appears in the message, and the variant appears only
     * when getVariant is non-null.
     */
    @Override
    public Model getCustomModel(CustomModelContext context, ContentId id)
            throws CustomModelException, CMException {
        String msg;
        if (context.getVariant() != null) {
            msg = "Read is not supported for variant " + context.getVariant()
                    + " and id " + id.getContentIdString();
        } else {
            msg = "Read is not supported for content with id " + id.getContentIdString();
        }
        // Code 403 marks the refusal as forbidden. No cause is attached because nothing failed.
        throw new CustomModelException(403, msg, null);
    }

    /**
     * The model type name comes from model.getModelType(), so a null model ends in
     * NullPointerException before the 403 is thrown.
     */
    @Override
    public VersionedContentId createFromCustomModel(CustomModelContext context, Model model)
            throws CustomModelException, CMException {
        String msg;
        if (context.getVariant() != null) {
            msg = "Create is not supported for variant " + context.getVariant()
                    + " and model type " + model.getModelType().getName();
        } else {
            msg = "Create is not supported for model type " + model.getModelType().getName();
        }
        throw new CustomModelException(403, msg, null);
    }

    /**
     * The id argument is left out of the message; only the variant and the model type describe the
     * refused update.
     */
    @Override
    public VersionedContentId updateFromCustomModel(CustomModelContext context, Model model,
            ContentId id) throws CustomModelException, CMException {
        String msg;
        if (context.getVariant() != null) {
            msg = "Update is not supported for variant " + context.getVariant()
                    + " and model type " + model.getModelType().getName();
        } else {
            msg = "Update is not supported for model type " + model.getModelType().getName();
        }
        throw new CustomModelException(403, msg, null);
    }
}
