/*
 * Guards a content action behind a numeric eventId query parameter. A value that parses as a long
 * passes through, a non-numeric one gets a 400 error, and a missing one redirects to the same path
 * with eventId set to the highest event id from the changes provider.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.changes.ArticleChangesProvider;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentActionValidateEventIdParameter implements ContentAction {
    
    static final String CHANGED_SINCE = "changedSince";
    
    private final ContentAction _action;
    private final ArticleChangesProvider _articleChangesProvider;

    public ContentActionValidateEventIdParameter(ContentAction action, ArticleChangesProvider articleChangesProvider) {
        _action = action;
        _articleChangesProvider = articleChangesProvider;
    }

    @Override
    public void perform(ContentId contentId, Content content, String listAndOperationName, String queryString,
            HttpServletRequest originalRequest, HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception {
        String eventIdParameter = originalRequest.getParameter("eventId");
        if (eventIdParameter != null) {
            try {
                // The parsed value is discarded, because parsing only validates. The try also
                // covers the wrapped action, so a NumberFormatException thrown from inside it
                // becomes the same 400 response.
                Long.parseLong(eventIdParameter);
                _action.perform(contentId, content, listAndOperationName, queryString, originalRequest, originalResponse, actionContext);
            } catch (NumberFormatException e) {
                // An empty string or a value beyond the long range also lands here.
                originalResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid event ID " + eventIdParameter);                
            }
        } else {
            String redirectLocation = buildRedirectLocation(originalRequest.getRequestURI(), 
                    _articleChangesProvider.getHighestEventId());
            originalResponse.setContentType("text/plain;charset=UTF-8");
            originalResponse.sendRedirect(redirectLocation);
        }
    }

    String buildRedirectLocation(String requestURL, long eventId) {
        // For example, path /feed with highest event id 57 yields /feed?eventId=57; the original
        // parameters are not carried over.
        String redirectLocation = requestURL + "?" + "eventId" + "=" + eventId;
        return redirectLocation;
    }
    

}
