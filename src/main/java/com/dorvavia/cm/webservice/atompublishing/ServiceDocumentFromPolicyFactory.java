/*
 * Builds a one-workspace service document, but reaches the content list through the content's
 * policy. The CM server resolves the content to its policy, and the injected fetcher picks a
 * content list from that policy. The workspace factory then turns that list into the single
 * workspace with the configured title.
 */
package com.dorvavia.cm.webservice.atompublishing;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory component to create an {@link ServiceDocument} out of the
 * {@link Policy} of a {@link Content}.
 * 
 */
public class ServiceDocumentFromPolicyFactory implements
        ServiceDocumentFromContentFactory {
    /**
     * Strategy that chooses which content list of a policy feeds the workspace, so one factory
     * class can serve different policy types.
     */
    public interface ContentListFetcher {
        public ContentListRead getContentList(Policy policy);
    }

    private final String workspaceTitle;

    private final WorkspaceFromContentListFactory workspaceFactory;

    private final ContentListFetcher fetcher;

    private PolicyCMServer cmServer;

    public ServiceDocumentFromPolicyFactory(String workspaceTitle,
            WorkspaceFromContentListFactory workspaceFactory,
            PolicyCMServer cmServer, ContentListFetcher fetcher) {
        this.workspaceTitle = workspaceTitle;
        this.workspaceFactory = workspaceFactory;
        this.fetcher = fetcher;
        this.cmServer = cmServer;
    }

    @Override
    public ServiceDocument createServiceDocument(Content content,
            HttpServletRequest request) throws CMException {
        Policy policy = cmServer.getPolicyFor(content);

        ServiceDocumentImpl serviceDocument = new ServiceDocumentImpl();

        // The fetcher gets whatever policy the server returned; no type check is done here before
        // handing it over.
        ContentListRead sourcesList = fetcher.getContentList(policy);

        Workspace sources = workspaceFactory.createWorkspace(workspaceTitle,
                sourcesList, request);

        serviceDocument.addWorkspace(sources);

        return serviceDocument;
    }
}
