/*
 * Handles the suggest-categories submit by asking a text-mining client to annotate the edited
 * content and merging the result back into the content. First the top widget's edits may be
 * stored. Then the widget policy's "metadataPath" parameter picks the route: if it is set,
 * annotations are written into the metadata policy at that path through MetadataTextminingUtil.
 * Otherwise a text-mining annotation limited to the existing categorization's dimensions is
 * converted to a categorization and united with the existing one. Any failure on either route goes
 * to the ServiceErrorHandler under one message key.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategorizationBuilder;
import com.dorvavia.cm.app.search.categorization.CategorizationProvider;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.metadata.Annotation;
import com.dorvavia.metadata.MetadataAware;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.textmining.LegacyCategorizationConverter;
import com.dorvavia.textmining.TextMiningClient;
import com.dorvavia.textmining.TextMiningDAO;
import com.dorvavia.textmining.TextMiningDAOImpl;
import com.dorvavia.textmining.TextMiningUtil;

import java.util.Collection;

/**
 * This is the event listener that listens for the suggest categories button
 * on the OArticleCategorizationSuggestionPolicyWidget.
 */
public class EventListenerSuggestCategorization implements WidgetEventListener {

    /**
     * The widget whose policy is analysed; its policy supplies the parameter, the content text and
     * the place where the categorization provider is looked up.
     */
    private final OAbstractPolicyWidget policyWidget;
    private final ServiceErrorHandler serviceErrorHandler;

    public EventListenerSuggestCategorization(OAbstractPolicyWidget policyWidget, ServiceErrorHandler serviceErrorHandler) {
        this.policyWidget = policyWidget;
        this.serviceErrorHandler = serviceErrorHandler;
}
    /**
     * This method analyses the policy identified by the widget and adds new metadata to it.
     */
    @Override
    public void processEvent(OrchidContext oc, OrchidEvent event) throws OrchidException {
        // Catching Exception here means CMException, ClassCastException and any runtime failure
        // from the text-mining calls all reach the error handler instead of escaping the event.
        try {
            storeWidgetState(oc);
            
            Policy policy = policyWidget.getPolicy();
            String metadataPath = PolicyUtil.getParameter("metadataPath", policy);
            
            if (metadataPath != null) {
                // The path is resolved from the top policy, not from the widget's own policy, so
                // it names a child under the content's root.
                Policy targetPolicy = PolicyUtil.getTopPolicy(policy).getChildPolicy(metadataPath);
                
                if (!(targetPolicy instanceof MetadataAware)) {
                    // A null target also fails the instanceof test, so this inner check tells a
                    // missing policy apart from one of the wrong type in the error message.
                    if (targetPolicy == null) {
                        throw new CMException("Couldn't find metadata policy '" + metadataPath + "'");
                    }
                    throw new CMException("Policy '" + metadataPath + "' is not a metadata policy, was " + targetPolicy);
                }

                TextMiningClient textMiningClient = getTextMiningClient(oc);
                
                MetadataTextminingUtil.addAnnotationsToMetadata(textMiningClient, policy, targetPolicy);
                
            } else {
                CategorizationProvider categorizationPolicy = getCategorizationPolicy();
                
                Categorization existingCategorization = categorizationPolicy.getCategorization();
                
                // The existing dimensions are passed on so a suggestion is requested only for
                // dimensions the content already has.
                Categorization suggestedCategorization = 
                    categorizePolicy(oc, existingCategorization.getDimensions());
                
                // When the converter yields null nothing is written; otherwise the stored
                // categorization is the existing one with the suggested dimensions and categories
                // added to it.
                if (suggestedCategorization != null) {
                    Categorization union = new CategorizationUtil().unionOf(
                            existingCategorization, suggestedCategorization);
            
                    categorizationPolicy.setCategorization(union);
                }
            }
        } catch (Exception e) {
            serviceErrorHandler.handleException(oc, "p.service.textmining.unabletosuggestcategories", e);
        }
    }
    
    private void storeWidgetState(OrchidContext oc) throws CMException {
        // Store the edited state before analysing when the session is in mode 2
        if (policyWidget.getContentSession().getMode() == 2) {
            policyWidget.getContentSession().getTopWidget().store();
        }
    }

    /**
     * Prefers the top policy when it is itself a CategorizationProvider; otherwise takes the child
     * named "categorization" of the widget policy's parent and casts it, so a child of another
     * type throws ClassCastException.
     */
    private CategorizationProvider getCategorizationPolicy() throws CMException {
        Policy topPolicy = PolicyUtil.getTopPolicy(policyWidget.getPolicy());

        if (topPolicy instanceof CategorizationProvider) {
            return (CategorizationProvider) topPolicy;
        }
        
        
        Policy parentPolicy = policyWidget.getPolicy().getParentPolicy();
        return (CategorizationProvider) parentPolicy.getChildPolicy("categorization");
    }
    

    private Categorization categorizePolicy(OrchidContext oc, Collection<Dimension> dimensions) throws CMException  {
        Annotation annotation = annotatePolicy(oc, dimensions);
        
        LegacyCategorizationConverter converter = new LegacyCategorizationConverter();
        
        return converter.getLegacyCategorization(annotation);
    }

    /**
     * Builds a categorization holding only the given dimensions to tell the text-mining call which
     * dimensions to annotate against; the text comes from getTextToAnnotate, which is null for
     * content that is not a TextRepresentation.
     */
    private Annotation annotatePolicy(OrchidContext oc, Collection<Dimension> dimensions) throws CMException {
        Content content = policyWidget.getPolicy().getContent();
        
        PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
        TextMiningDAO dao = new TextMiningDAOImpl(cmServer);

        String textRepresentation = MetadataTextminingUtil.getTextToAnnotate(content);
        TextMiningClient client = getTextMiningClient(oc);
        
        CategorizationBuilder builder = new CategorizationBuilder();
        Categorization categorization = builder.withDimensions(dimensions).build();
        
        Annotation annotation = 
            TextMiningUtil.getAnnotation(cmServer, client, dao, 
                    categorization, textRepresentation);
        
        return annotation;
    }

    /**
     * A new TextMiningClientInContextForGUI is created on every call and asked for the client held
     * in the Orchid context.
     */
    private TextMiningClient getTextMiningClient(OrchidContext oc) {
        TextMiningClient client = new TextMiningClientInContextForGUI().getFromOrchidContext(oc);
        
        return client;
    }
}
