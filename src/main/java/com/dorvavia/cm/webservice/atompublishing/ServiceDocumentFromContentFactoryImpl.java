/*
 * Builds a service document with exactly one workspace, drawn from a content list of the given
 * content. The list is chosen by the name fixed at construction. The list and request go to the
 * injected workspace factory together with the configured title, and the resulting workspace
 * becomes the document's only entry.
 */
package com.dorvavia.cm.webservice.atompublishing;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentListRead;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory component to create an {@link ServiceDocument} out of a
 * named content list of a {@link Content}.
 */
public class ServiceDocumentFromContentFactoryImpl
    implements ServiceDocumentFromContentFactory
{
    private final String workspaceTitle;

    private final WorkspaceFromContentListFactory workspaceFactory;

    private final String contentListName;
 
    public ServiceDocumentFromContentFactoryImpl(String workspaceTitle,
            String contentListName, WorkspaceFromContentListFactory workspaceFactory)
    {
        this.workspaceTitle = workspaceTitle;
        this.contentListName = contentListName;
        this.workspaceFactory = workspaceFactory;
    }

    @Override
    public ServiceDocument createServiceDocument(Content content,
                                                 HttpServletRequest request)
        throws CMException
    {
        ServiceDocumentImpl serviceDocument = new ServiceDocumentImpl();
        
        // The list name is fixed per instance, so reading a different list needs a separate
        // factory.
        ContentListRead sourcesList = content.getContentList(contentListName);
        
        Workspace sources = workspaceFactory.createWorkspace(workspaceTitle, sourcesList, request);
        
        serviceDocument.addWorkspace(sources);
        
        
        return serviceDocument;
    }
}
