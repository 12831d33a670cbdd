package com.dorvavia.cm.policymvc;

import com.dorvavia.model.Model;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A GlobalModelBuilder populates a global model with data during a model
 * instantiation. The global model may then be retrieved via the top model.
 */
@PublicApi
public interface GlobalModelBuilder
{
    /**
     * This method will be called with a new model and should populate it.
     * 
     * @param globalModel
     *            The model should be populated with the information that is to
     *            be included.
     * @param localModel
     *            The local top level of the model under construction that
     *            triggered this call.
     * @param incrementalModel
     *            The top level model of the model instantiation in construction.
     *            May be the same as localModel, or be more complete. This model
     *            is probably not complete when this call are done, but should
     *            contain all models created so far.
     * @param path
     *            A path string from the top node to the local model.
     * @param context
     *            The current context from the current build process.
     */
    public void populateGlobalModel(ModelWrite globalModel,
            Model localModel, Model incrementalModel, String path,
            GlobalModelBuilderContext context);
}
