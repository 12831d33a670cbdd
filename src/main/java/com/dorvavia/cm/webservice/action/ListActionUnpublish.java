/*
 * Removes every occurrence of one content, named by the contentId request parameter, from a
 * content list, after the request condition has been checked against the content. Success answers
 * 204 with no body, and a missing parameter is reported as MalformedPathException.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.servlet.impl.ContentRequestValidator;
import com.dorvavia.cm.webservice.ContentIdParser;
import com.dorvavia.cm.webservice.publish.ContentListOccurrenceRemover;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ListAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Command for unlinking (unpublishing) a content from a list by content id parameter. 
 *
 */

public class ListActionUnpublish implements ListAction {
    
    private ContentListOccurrenceRemover contentListOccurrenceRemover;
    private final ContentIdParser contentIdParser;
    private final ContentRequestValidator contentRequestValidator;

    public ListActionUnpublish(ContentListOccurrenceRemover contentListOccurrenceRemover,
            ContentIdParser contentIdParser, ContentRequestValidator contentRequestValidator) {
        this.contentListOccurrenceRemover = contentListOccurrenceRemover;
        this.contentIdParser = contentIdParser;
        this.contentRequestValidator = contentRequestValidator;
    }

    @Override
    public void perform(ContentId cid, Content content, String listName, ContentList contentList,
            String operationName, String query, HttpServletRequest originalRequest,
            HttpServletResponse originalResponse, ActionContext actionContext) throws Exception {
        // The condition check comes first, before any parameter parsing or removal.
        contentRequestValidator.validateCondition(originalRequest, content);
        String contentIdToUnpublishParameter = originalRequest.getParameter("contentId");
        if (contentIdToUnpublishParameter != null) {
            // The raw parameter is turned into an id by the parser, so any id format the parser
            // accepts works here.
            ContentId contentIdToUnpublish = contentIdParser.extractContentId(contentIdToUnpublishParameter);
            // Every occurrence is removed, so a content linked several times in the list
            // disappears from it completely.
            contentListOccurrenceRemover.removeAllOccurrences(contentList, contentIdToUnpublish);
            // The 204 status is set only after removal returns; an exception from the remover
            // skips it.
            originalResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            throw new MalformedPathException("contentId parameter missing");
        }
    }
}
