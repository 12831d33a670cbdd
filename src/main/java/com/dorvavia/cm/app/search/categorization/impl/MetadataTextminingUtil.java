/*
 * Annotates a policy's content text with a text-mining client and stores the result in a metadata
 * policy. addAnnotationsToMetadata drives the flow. annotate loads the taxonomy named by the
 * metadata policy and annotates the content text against it. The returned annotation is then
 * merged into the metadata, which is written back to the metadata policy.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.metadata.Annotation;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.metadata.MetadataAware;
import com.dorvavia.metadata.Taxonomy;
import com.dorvavia.metadata.exception.ObjectNotFoundException;
import com.dorvavia.metadata.taxonomy.TaxonomyProvider;
import com.dorvavia.metadata.util.InternalMetadataUtil;
import com.dorvavia.metadata.util.MetadataUtil;
import com.dorvavia.textmining.TextMiningClient;
import com.dorvavia.textmining.TextMiningDAOImpl;
import com.dorvavia.textmining.TextMiningUtil;
import com.dorvavia.textmining.TextRepresentation;

/**
 * A utility class for adding annotations.
 */
public final class MetadataTextminingUtil {

    /**
     * The private constructor keeps the class static-only.
     */
    private MetadataTextminingUtil() {
    }
    
    /**
     * Annotates the policy and adds the annotation to the given metadata policy.
     */
    public static void addAnnotationsToMetadata(TextMiningClient textMiningClient, Policy policy,
            Policy targetPolicy) throws CMException, ObjectNotFoundException {
        // The cast runs before any annotation work, so a target that is not MetadataAware fails
        // with ClassCastException without calling the text-mining client.
        MetadataAware metadataPolicy = (MetadataAware) targetPolicy;
        
        Annotation annotation = annotate(textMiningClient, policy, targetPolicy);
        
        Metadata metadata = metadataPolicy.getMetadata();
        
        InternalMetadataUtil internalUtil = new InternalMetadataUtil();
        internalUtil.addAnnotationToMetadata(annotation, metadata);
        
        // The merged metadata is written back through setMetadata, after the annotation has been
        // added to it.
        metadataPolicy.setMetadata(metadata);
    }

    /**
     * The core of this class. This does the annotation for a policy.
     */
    private static Annotation annotate(TextMiningClient textMiningClient, Policy policy,
            Policy metadataPolicy) throws CMException, ObjectNotFoundException {
        // The CM server comes from the annotated policy and the taxonomy ids come from the
        // metadata policy, so the content and the taxonomy can live in different policies.
        PolicyCMServer cmServer = policy.getCMServer();
        
        TaxonomyProvider taxonomyProvider = new TaxonomyProvider(cmServer, textMiningClient);
        Taxonomy taxonomy = taxonomyProvider.getTaxonomy(MetadataUtil.getTaxonomyIds(metadataPolicy), true);
        
        Annotation annotation = TextMiningUtil.getAnnotation(textMiningClient, new TextMiningDAOImpl(cmServer), taxonomy, 
                getTextToAnnotate(policy.getContent()));

        return annotation;
    }

    /**
     * Returns null for any content that does not implement TextRepresentation; both callers pass
     * that null on unchanged.
     */
    public static String getTextToAnnotate(Content content) {
        String textRepresentation = null;
        
        if (content instanceof TextRepresentation) { 
            textRepresentation = ((TextRepresentation)content).getTextRepresentation();
        }
        
        return textRepresentation;
    }
}
