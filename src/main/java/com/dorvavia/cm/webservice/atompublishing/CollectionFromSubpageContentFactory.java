/*
 * Turns a content item into an Atom collection that points at its sources feed and carries three
 * service-document links. Four separate resolvers map the same unversioned content id to the feed,
 * sources, subpages and content locations. Only the feed resolver gets a suffix. Unlike
 * CollectionFromContentFactoryImpl, this factory adds no accepted types and checks no permissions.
 */
package com.dorvavia.cm.webservice.atompublishing;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.webservice.ContentLocationResolver;
import com.dorvavia.cm.webservice.atom.AtomLink;
import com.dorvavia.cm.webservice.atom.AtomLinkImpl;

import javax.servlet.http.HttpServletRequest;

/**
 * This collection factory creates a collection with some special links.
 */
public class CollectionFromSubpageContentFactory
    implements CollectionFromContentFactory
{
    private static final String APPLICATION_ATOMSVC_XML = "application/atomsvc+xml";
    private ContentLocationResolver _absoluteFeedLocationResolver;
    private final ContentLocationResolver _absoluteSourcesLocationResolver;
    private final ContentLocationResolver _absoluteSubpagesLocationResolver;
    private final ContentLocationResolver _absoluteContentLocationResolver;

    public CollectionFromSubpageContentFactory(
            ContentLocationResolver absoluteFeedLocationResolver,
            ContentLocationResolver absoluteSourcesLocationResolver,
            ContentLocationResolver absoluteSubpagesLocationResolver,
            ContentLocationResolver absoluteContentLocationResolver) 
    {
        _absoluteFeedLocationResolver = absoluteFeedLocationResolver;
        _absoluteSourcesLocationResolver = absoluteSourcesLocationResolver;
        _absoluteSubpagesLocationResolver = absoluteSubpagesLocationResolver;
        _absoluteContentLocationResolver = absoluteContentLocationResolver;
    }

    @Override
    public Collection createCollection(ContentRead content,
                                       HttpServletRequest request)
        throws CMException
    {
        CollectionImpl collection = new CollectionImpl();

        collection.setTitle(content.getName());

        ContentId contentId = content.getContentId().getContentId(); 
        
        // The href points at the feed with the "/sources" suffix, while the three links below pass
        // a null suffix to their own resolvers.
        collection.setHref(_absoluteFeedLocationResolver.
        		getLocationForContent(contentId, "/sources", request));
               
        // Links are added below in a fixed order (sources, subpages, alternate), and getLinks
        // returns them in that order.
        AtomLink sourceLink = createServiceDocumentAtomLink(
        		_absoluteSourcesLocationResolver.
        		getLocationForContent(contentId, null, request),
        		"sources");
        
        AtomLink subpagesLink = createServiceDocumentAtomLink(
        		_absoluteSubpagesLocationResolver.
        		getLocationForContent(contentId, null, request),
        		"subpages");
        
        AtomLink alternateLink = createServiceDocumentAtomLink(
        		_absoluteContentLocationResolver.
        		getLocationForContent(contentId, null, request),
        		"alternate");
        // Replaces the service-document type set by the helper, so the alternate link names the
        // content representation instead.
        alternateLink.setType("application/dorvavia-content+xml"); 
        
        collection.addLink(sourceLink);
        collection.addLink(subpagesLink);
        collection.addLink(alternateLink);

        return collection;
    }
      
    /**
     * Builds a link with the given href and rel and the Atom service-document media type. Callers
     * may change the type afterwards, as the alternate link does.
     */
    private AtomLink createServiceDocumentAtomLink(String href, String rel)
    {
        AtomLink link = new AtomLinkImpl();

        link.setHref(href);
        link.setRel(rel);
        link.setType(APPLICATION_ATOMSVC_XML);
        
        return link;
    }
}
