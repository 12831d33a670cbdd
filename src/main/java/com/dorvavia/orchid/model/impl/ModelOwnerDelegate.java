package com.dorvavia.orchid.model.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.model.ModelOwner;
import com.dorvavia.orchid.model.OrchidModel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the model created by a ModelOwner.
 */
public class ModelOwnerDelegate {

    protected static final String CLASS = ModelOwnerDelegate.class
        .getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    private OrchidModel model;
    private boolean modelDefined = false;
    private ModelOwner owner;

    public ModelOwnerDelegate(ModelOwner owner) {
        this.owner = owner;
    }

    /**
     * Returns the current model without creating it.
     * 
     * @return the model, or null if none is defined.
     */
    public final OrchidModel getModel() {
        return model;
    }

    /**
     * This is called in the renderer to ensure a model is defined
     * 
     * @param oc The context
     * @return a model.
     */
    public final OrchidModel getModel(OrchidContext oc) {
        // createModel is called at most once. The flag is set even when it returns null, so a
        // failed creation is not retried and null is returned from then on.
        if (!modelDefined) {
            model = owner.createModel();
            if (model != null) {
                ((OrchidContextImpl) oc).loadModel(model);
            } else {
                logger.logp(Level.WARNING, CLASS, "getModel", "Could not create or load model");
            }
            modelDefined = true;
        }
        return model;
    }

    /**
     * In case of model needs to be overridden.
     * 
     * @param model the new model.
     */
    public final void setModel(OrchidModel model) {
        // Marking the model defined means a later getModel(oc) neither calls createModel nor loads
        // this model into the context.
        this.model = model;
        modelDefined = true;
    }
}
