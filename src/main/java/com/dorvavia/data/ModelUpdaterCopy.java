package com.dorvavia.data;

import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelUtil;
import com.dorvavia.model.ModelWrite;

/**
 * Writes each attribute of the incoming model onto the policy's model, for the data API mapping's
 * apply/to groups.
 */
public class ModelUpdaterCopy implements ModelUpdater {
    @Override
    public void update(Model source, Model target, CustomModelContext context) throws CustomModelException {
        ModelUtil.copy(source, (ModelWrite) target);
    }
}
