/*
 * Wraps a ContentAction in a new content version: it creates a version of the given content
 * through the CM server, stores it in the ActionContext, runs the wrapped action on it and commits
 * it. If any step throws, including the commit, abortAndRethrow aborts the version and rethrows
 * the original exception or error.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates a new version and dispatches to {@link #contentAction}.
 */
public class ContentActionCreateNewVersionAndDispatch implements ContentAction {

    private final PolicyCMServer cmServer;
    private final ContentAction contentAction;

    public ContentActionCreateNewVersionAndDispatch(PolicyCMServer cmServer, ContentAction contentAction) {
        this.cmServer = cmServer;
        this.contentAction = contentAction;
    }

    @Override
    public void perform(ContentId contentId, Content content, String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws Exception {
        // Stays null if createContentVersion throws, in which case abortContent is called with
        // null.
        Policy policy = null;

        try {
            policy = cmServer.createContentVersion(content.getContentId());
            Content contentNewVersion = policy.getContent();
            actionContext.setContent(contentNewVersion);

            // The wrapped action receives the new version's id and content, not the ones passed
            // in.
            contentAction.perform(contentNewVersion.getContentId(), contentNewVersion, path, queryParameters, request, response, actionContext);

            // Commit runs only after the wrapped action returns normally.
            contentNewVersion.commit();
        } catch (Exception e) {
            abortAndRethrow(policy, e);
        } catch (Error e) {
            abortAndRethrow(policy, e);
        }
    }

    /**
     * The original throwable always wins: a failure from abortContent is dropped and t is rethrown
     * either way, keeping its type as Exception or Error.
     */
    private void abortAndRethrow(Policy policy, Throwable t) throws CMException, Exception {
        try {
            cmServer.abortContent(policy);
        } catch (Throwable e) {
            // a failed abort is dropped; the original exception is rethrown.
            if (t instanceof Exception) {
                throw (Exception)t;
            } else if (t instanceof Error) {
                throw (Error)t;
            } else {
                throw new RuntimeException("Unexpected exception", t);
            }
        }

        if (t instanceof Exception) {
            throw (Exception)t;
        } else if (t instanceof Error) {
            throw (Error)t;
        } else {
            throw new RuntimeException("Unexpected exception", t);
        }
    }
}
