/*
 * Builds a model for a content item by exporting its template.json file into memory and decoding
 * it as UTF-8. The text is wrapped in one model of type p.onecms.Template.it under the child
 * "data". An IOException while exporting or decoding is rethrown as a CMException.
 */
package com.dorvavia.data.controller.onecms;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.data.CustomModelContext;
import com.dorvavia.data.CustomModelController;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelTypeMap;
import com.dorvavia.model.ModelWrite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TemplateController implements CustomModelController
{
    private static final String TEMPLATE_JSON_FILENAME = "template.json";

    public TemplateController() {
    }

    @Override
    public Model getCustomModel(CustomModelContext context, ContentId object)
        throws CustomModelException, CMException {
        // The cast assumes the policy for this id is a ContentPolicy; for any other policy type a
        // ClassCastException escapes.
        ContentPolicy policy = (ContentPolicy)context.getPolicyCMServer().getPolicy(object);

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            policy.exportFile(TEMPLATE_JSON_FILENAME, os);

            String json = os.toString("UTF-8");

            ModelWrite model =  new ModelBase(context.getModelDomain(),
                                              new ModelTypeMap(context.getModelDomain(),
                                                               "p.onecms.Template.it"));
            // The JSON is stored as one raw string and is not parsed into child models.
            model.setChild("data", json);

            return model;
        } catch (IOException e) {
            throw new CMException("Error reading template file!", e);
        }
    }
}
