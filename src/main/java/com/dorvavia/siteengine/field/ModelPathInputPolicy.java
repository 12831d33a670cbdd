package com.dorvavia.siteengine.field;

import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;

/**
 * Single value field whose value holds the model path input.
 */
public class ModelPathInputPolicy extends SingleValuePolicy {
    /**
     * Returns the model paths parsed from the value of this field.
     *
     * @return array of model paths
     * @throws CMException
     */
    public String[] getModelPaths() throws CMException {
        // The stored single value is the raw input text; ModelPathInputUtil does the parsing into
        // paths.
        return ModelPathInputUtil.getModelPathsFromInput(getValue());
    }

}
