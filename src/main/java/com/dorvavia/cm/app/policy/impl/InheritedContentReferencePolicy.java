/*
 * Resolves a single content reference that is normally inherited but can be overridden. A
 * pluggable InheritanceStrategy, named by the inheritanceStrategyClass parameter and created in
 * initSelf, supplies the inherited id, while the child policy overrideContentSelect holds an
 * explicit override. getReference prefers a non-null override and falls back to the strategy;
 * setReference writes only the override.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InheritedContentReferencePolicy extends PolicyImplBase implements SingleReference {

    protected final static String CLASS = InheritedContentReferencePolicy.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    private InheritanceStrategy inheritanceStrategy;

    @Override
    protected void initSelf() {
        super.initSelf();

        // Loading uses this policy's class loader, so the strategy class must be visible to it;
        // the strategy receives the policy before any lookup.
        String inheritanceStrategyClassName = PolicyUtil.getParameter("inheritanceStrategyClass", this);
        inheritanceStrategy = instanciateInheritanceStrategyClass(inheritanceStrategyClassName);
        if (inheritanceStrategy != null) {
            inheritanceStrategy.setPolicy(this);
        }
    }

    private InheritanceStrategy instanciateInheritanceStrategyClass(String inheritanceStrategyClass) {
        // Each listed failure is logged and leaves the result null, so the policy still
        // initializes and both getters simply return null.
        InheritanceStrategy inheritanceStrategy = null;
        try {
            inheritanceStrategy = (InheritanceStrategy) getClass().getClassLoader().loadClass(inheritanceStrategyClass).newInstance();
        } catch (InstantiationException e) {
            logger.logp(Level.WARNING, CLASS, "initSelf", "Could not instantiate inheritance strategy class", e);
        } catch (IllegalAccessException e) {
            logger.logp(Level.WARNING, CLASS, "initSelf", "Not allowed to access inheritance strategy class", e);
        } catch (ClassNotFoundException e) {
            logger.logp(Level.WARNING, CLASS, "initSelf", "Can not find inheritance strategy class", e);
        } catch (ClassCastException e) {
            logger.logp(Level.WARNING, CLASS, "initSelf", "Inheritance strategy class not of type inheritance strategy " + inheritanceStrategyClass, e);
        }

        return inheritanceStrategy;
    }

    /**
     * Asks the strategy directly and ignores any override; compare getReference.
     */
    public ContentId getInheritedContent() {
        if (inheritanceStrategy != null) {
            return inheritanceStrategy.getInheritedContent();
        } else {
            return null;
        }

    }

    public ContentId getReference() throws CMException {
        SingleReference overrideContentReference = null;

        try {
            overrideContentReference = (SingleReference)getChildPolicy("overrideContentSelect");
            ContentId overiddenContenId = null;

            // An override child that exists but holds no reference falls through to the inherited
            // value.
            if (overrideContentReference != null && (overiddenContenId = overrideContentReference.getReference()) != null) {
                return overiddenContenId;
            }
        } catch (CMException e) {
            // A failure reading the override is only logged, so the inherited value is used
            // instead.
            logger.logp(Level.WARNING, CLASS, "getInheritedContent", "Unable to get overriden content reference", e);
        }
        
        if (inheritanceStrategy != null) {
            return inheritanceStrategy.getInheritedContent();
        } else {
            return null;
        }
    }

    /**
     * Only the override child is written; the inherited value stays as the strategy computes it,
     * and a CMException is logged rather than passed to the caller.
     */
    public void setReference(ContentId reference) throws CMException {
        SingleReference overrideContentReference = null;

        try {
            overrideContentReference = (SingleReference)getChildPolicy("overrideContentSelect");
            overrideContentReference.setReference(reference);
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "setReference", "Unable to set reference", e);
        }
    }
}
