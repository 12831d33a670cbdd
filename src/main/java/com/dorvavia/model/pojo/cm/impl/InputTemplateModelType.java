/*
 * Bean stored as content to carry a model type's description as a Model. The repository-backed
 * model domain reads and writes it through the pojo manager.
 */
package com.dorvavia.model.pojo.cm.impl;

import com.dorvavia.model.Model;

import java.util.logging.Logger;

public class InputTemplateModelType
{
    protected static final String CLASS = InputTemplateModelType.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    Model _modelTypeDescription;

    public Model getModelTypeDescription()
    {
        return _modelTypeDescription;
    }

    public void setModelTypeDescription(Model modelTypeDescription)
    {
        _modelTypeDescription = modelTypeDescription;
    }
}
