/*
 * Computes a default cache key for a top model from an output template's settings. The template is
 * cast to a policy, and the value of its output/modelKeyMode radio button picks the method:
 * default builds a key from content id, view and mode paths, while custom builds one from the
 * paths in output/modelPaths. Both wrap the top model under the name m in a fresh model and pass
 * it with the paths to CommonModelKey. Any other mode, an empty custom path list or any exception
 * gives null.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.cm.app.policy.RadioButtonPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.siteengine.field.ModelPathInputPolicy;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.dispatcher.cache.CommonModelKey;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultCacheKeyFromOutputTemplate {
    private static Logger logger = LogUtil.getLog(DefaultCacheKeyFromOutputTemplate.class);

    public Object getDefaultCacheKey(TopModel data, OutputTemplate outputTemplate) {
        Object defaultCacheKey = null;
        // Any exception, such as a ClassCastException from the casts below, is logged as a
        // warning, and the method returns null instead of propagating it.
        try {
            Policy latestPolicy = getPolicyFromOutputTemplate(outputTemplate);
            String modelKeyModeValue = getModelCacheKeyModeValue(latestPolicy);

            // Mode values are matched exactly and case-sensitively; a null value matches neither
            // branch, so the key stays null.
            if (isDefaultCacheKeyMethod(modelKeyModeValue)) {

                defaultCacheKey = createDefaultCacheKey(data);

            } else if (isCustomCacheKeyMethod(modelKeyModeValue)) {

                ModelPathInputPolicy modelPathInput = getModelPathInputPolicy(latestPolicy);
                defaultCacheKey = createCacheKeyFromPaths(data, modelPathInput);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not retrieve default cache key.", e);
        }

        return defaultCacheKey;
    }

    String getModelCacheKeyModeValue(Policy latestPolicy) throws CMException {
        RadioButtonPolicy modelKeyMode =
            (RadioButtonPolicy) latestPolicy.getChildPolicy("output").getChildPolicy("modelKeyMode");
        return modelKeyMode.getValue();
    }

    ModelPathInputPolicy getModelPathInputPolicy(Policy latestPolicy) throws CMException {
        return (ModelPathInputPolicy) latestPolicy.getChildPolicy("output").getChildPolicy("modelPaths");
    }

    /**
     * Relies on the output template object also being a Policy; otherwise the cast throws, and
     * getDefaultCacheKey catches it.
     */
    Policy getPolicyFromOutputTemplate(OutputTemplate ot) {
        return (Policy) ot;
    }

    boolean isCustomCacheKeyMethod(String modelKeyModeValue) {
        return "custom".equals(modelKeyModeValue);
    }

    boolean isDefaultCacheKeyMethod(String modelKeyModeValue) {
        return "default".equals(modelKeyModeValue);
    }

    Object createCacheKeyFromPaths(TopModel data, ModelPathInputPolicy modelPathInput) throws CMException {
        Object defaultCacheKey;
        String[] paths = modelPathInput.getModelPaths();
        // An empty path list yields null rather than a key built over no paths.
        if (paths.length > 0) {
            ModelWrite mModel = createMModel(data);
            defaultCacheKey = createModelKey(mModel, paths);
        } else {
            defaultCacheKey = null;
        }
        return defaultCacheKey;
    }

    ModelWrite createMModel(TopModel data) {
        // The wrapper model is created in the domain of the top model's local model, and the top
        // model is stored as attribute m so that paths such as m/request/view reach it.
        ModelWrite mModel = createModelBase(data.getLocal().getModelDomain());
        mModel.setAttribute("m", data);
        return mModel;
    }

    Object createDefaultCacheKey(TopModel data) {
        ModelWrite mModel = createMModel(data);
        // These three paths read the local content id, the request view and the request mode of
        // the wrapped top model.
        String[] defaultPaths = new String[] { "m/local/content/contentId", "m/request/view", "m/request/mode" };
        return createModelKey(mModel, defaultPaths);
    }

    Object createModelKey(Model model, String[] paths) {
        return new CommonModelKey(model, paths, true);
    }

    ModelWrite createModelBase(ModelDomain domain) {
        return new ModelBase(domain);
    }
}
