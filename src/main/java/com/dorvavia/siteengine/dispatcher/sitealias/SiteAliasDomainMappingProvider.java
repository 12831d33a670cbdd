package com.dorvavia.siteengine.dispatcher.sitealias;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.dispatcher.PathUtil;
import com.dorvavia.siteengine.dispatcher.domain.DomainMapping;
import com.dorvavia.siteengine.dispatcher.domain.DomainMappingProvider;
import com.dorvavia.siteengine.structure.SiteRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements logic to read the site alias content and execute logic for transforming site alias content references to
 * a list of domain mappings. {@link SiteAliasDomainMappingProvider} caches and regenerates the list if the sites content is changed.
 * 
 * The content reference name is the key for the domain mapping and the content reference to a site is transformed into
 * a site path that is the value in domain mapping. 
 * 
 * There can be many domains pointing to one site.
 */
public class SiteAliasDomainMappingProvider implements DomainMappingProvider
{
    private static final DomainMapping[] EMPTY_DOMAIN_MAPPING = new DomainMapping[0];

    private Logger logger = LogUtil.getLog(SiteAliasDomainMappingProvider.class);

    private final ContentId sitesContentId;

    /** Site alias mappings, from domain name to the path of the site. */
    private volatile DomainMapping[] domainMappings;

    private final PolicyCMServer cmServer;
    private ContentRead sitesContent;

    private static final String DOMAIN_ALIAS_COMPONENT = "domains";

    /**
     * The constructor loads the mappings immediately. Failures there are only logged, and the load
     * is retried on a later getDomainMapping call.
     */
    public SiteAliasDomainMappingProvider(ContentId sitesContentId, PolicyCMServer cmServer)
    {
        this.sitesContentId = sitesContentId;
        this.cmServer = cmServer;
        init(sitesContentId, cmServer);
    }

    private void init(ContentId sitesContentId, PolicyCMServer cmServer)
    {
        try
        {
            sitesContent = cmServer.getContent(sitesContentId);
            initDomainMapping(sitesContent);
        }
        catch (CMException e)
        {
            logger.log(Level.WARNING,
                "Unable to init domain mapping from sites content: " + sitesContentId
                    + ", will retry later");
        }
    }

    @Override
    public DomainMapping[] getDomainMapping()
    {
        try
        {
            // The sites content is fetched on every call so that a changed content id can be
            // detected.
            ContentRead sitesContentCurrent = cmServer.getContent(sitesContentId);

            if (hasNewSitesContent(sitesContentCurrent))
                initDomainMappingFromNewSitesContent(sitesContentCurrent);
        }
        catch (CMException e)
        {
            logger.log(Level.WARNING, "Unable to init domain mapping from sites content: "
                + sitesContentId);
            // If the fetch fails, callers get the previously built mappings, or an empty array if none were built.
            if (domainMappings == null)
                domainMappings = EMPTY_DOMAIN_MAPPING;
        }

        return domainMappings;

    }

    private boolean hasNewSitesContent(ContentRead sitesContentCurrent)
    {
        // A rebuild happens when nothing is cached yet, or when the fetched content id is not
        // equal to the cached one.
        return sitesContent == null
            || !sitesContent.getContentId().equals(sitesContentCurrent.getContentId());
    }

    private void initDomainMappingFromNewSitesContent(ContentRead sitesContentCurrent)
        throws CMException
    {
        // guard against two requests rebuilding the mappings at the same time
        synchronized (this)
        {
            // The new content is cached before building, under the lock, so concurrent callers do
            // not both rebuild from the same change.
            sitesContent = sitesContentCurrent;
            initDomainMapping(sitesContent);

        }
    }

    /**
     * The list is built locally and published with one write to the volatile field. Readers see
     * either the old array or the complete new one.
     */
    void initDomainMapping(ContentRead sitesContent)
        throws CMException
    {
        String[] aliasNames = sitesContent.getContentReferenceNames(DOMAIN_ALIAS_COMPONENT);

        List<DomainMapping> domainMappings = new ArrayList<DomainMapping>();

        for (int i = 0; i < aliasNames.length; i++)
        {
            String siteAliasName = aliasNames[i];

            ContentId id = sitesContent.getContentReference(DOMAIN_ALIAS_COMPONENT, siteAliasName);

            try
            {
                // Each alias target is turned into a path of content ids that ends at a SiteRoot.
                ContentId[] sitePath = PathUtil.createPathToClass(id, SiteRoot.class, cmServer);

                domainMappings.add(new DomainMapping(siteAliasName, sitePath));
            }
            catch (CMException e)
            {
                // Skip the broken alias so the remaining sites are still mapped.
                logger.log(Level.WARNING, "Couldn't create site alias mapping for " + siteAliasName,
                    e);
            }
            catch (IllegalStateException e)
            {
                // Handled like a CMException: this alias is logged and skipped.
                logger.log(Level.WARNING, "Couldn't create site alias mapping for " + siteAliasName,
                    e);
            }
        }

        // With no aliases, the shared empty array itself is returned. Otherwise toArray allocates
        // a new array of the right size.
        this.domainMappings = domainMappings.toArray(EMPTY_DOMAIN_MAPPING);
    }
}
