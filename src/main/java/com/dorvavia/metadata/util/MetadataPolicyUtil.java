/*
 * Reads and writes a policy's metadata by trying targets in a fixed order: the policy as
 * MetadataAware, then its MetadataAware children, then the legacy categorization on the policy and
 * then on its children. Reading returns the first match, or an empty Metadata when nothing
 * applies. Writing stops at the first MetadataAware target, but the categorization route writes to
 * the policy and to every child that provides a categorization. A CMException thrown while looking
 * up children is rethrown unchecked as CMRuntimeException.
 */
package com.dorvavia.metadata.util;

import com.dorvavia.cm.app.search.categorization.CategorizationProvider;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.metadata.MetadataAware;
import com.dorvavia.textmining.LegacyCategorizationConverter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Set;

/**
 * Some common utilities to deal with metadata on policies.
 */
@PublicApi
public class MetadataPolicyUtil
{
    public Metadata getMetadataFromPolicy(Policy policy)
    {
        if (policy instanceof MetadataAware) {
            return ((MetadataAware) policy).getMetadata();
        }

        try {
            // Children are visited in the order getChildPolicyNames returns them, and the first
            // MetadataAware child wins. Such a child is preferred even when the policy itself
            // provides a categorization.
            for (Object childName : policy.getChildPolicyNames()) {
                Policy child = policy.getChildPolicy((String) childName);

                if (child instanceof MetadataAware) {
                    return ((MetadataAware) child).getMetadata();
                }
            }

            if (policy instanceof CategorizationProvider) {
                return CategorizationToMetadata.convert(((CategorizationProvider) policy).getCategorization());
            }

            for (Object childName : policy.getChildPolicyNames()) {
                Policy child = policy.getChildPolicy((String) childName);

                if (child instanceof CategorizationProvider) {
                    return CategorizationToMetadata.convert(((CategorizationProvider) child).getCategorization());
                }
            }
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }

        // An empty Metadata is returned rather than null, so a policy with no metadata support
        // still yields a usable object.
        return new Metadata();
    }

    /**
     * Get the ID:s of the taxonomies which might apply to this policy.
     */
    public Set<String> getTaxonomyIdsForPolicy(Policy policy)
    {
        return MetadataUtil.getTaxonomyIds(policy);
    }

    public void setMetadataOnPolicy(Metadata metadata, Policy policy)
    {
        if (policy instanceof MetadataAware) {
            ((MetadataAware) policy).setMetadata(metadata);
            return;
        }

        try {
            for (Object childName : policy.getChildPolicyNames()) {
                Policy child = policy.getChildPolicy((String) childName);

                if (child instanceof MetadataAware) {
                    ((MetadataAware) child).setMetadata(metadata);
                    return;
                }
            }

            // The converter is created once and reused for the policy and all of its children
            // below.
            LegacyCategorizationConverter converter = new LegacyCategorizationConverter();

            // No return follows this write, so when both the policy and some of its children
            // provide a categorization, all of them receive the same converted metadata.
            if (policy instanceof CategorizationProvider) {
                ((CategorizationProvider) policy).setCategorization(converter.getLegacyCategorization(metadata));
            }

            for (Object childName : policy.getChildPolicyNames()) {
                Policy child = policy.getChildPolicy((String) childName);

                if (child instanceof CategorizationProvider) {
                    ((CategorizationProvider) child).setCategorization(converter.getLegacyCategorization(metadata));
                }
            }
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }
}
