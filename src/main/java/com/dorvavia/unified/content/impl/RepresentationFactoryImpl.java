/*
 * Builds blank representation beans by looking up the model type registered in the injected
 * ModelDomain under the specification's fully qualified class name and instantiating it.
 */
package com.dorvavia.unified.content.impl;

import com.google.inject.Inject;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelTypeBean;
import com.dorvavia.unified.content.RepresentationFactory;
import com.dorvavia.unified.content.UnifiedContent;

public class RepresentationFactoryImpl implements RepresentationFactory {
    private ModelDomain domain;

    @Inject
    public RepresentationFactoryImpl(ModelDomain domain) {
        this.domain = domain;
    }

    @Override
    public <T extends UnifiedContent> T createEmptyRepresentation(Class<T> specification) {
        // An unknown name gives null and so an IllegalArgumentException; a model type that is not
        // a ModelTypeBean fails this cast.
        ModelTypeBean beanModelType = (ModelTypeBean) domain.getModelType(specification.getName());

        if (beanModelType == null) {
            throw new IllegalArgumentException(specification.getName()
                    + " is not a unified content");
        }

        try {
            // Reflective instantiation failures are rethrown unchecked, and cast fails if the new
            // bean does not implement the requested interface.
            return specification.cast(beanModelType.newInstance());
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
