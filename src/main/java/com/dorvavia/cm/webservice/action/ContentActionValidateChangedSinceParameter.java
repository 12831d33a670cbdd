/*
 * Guards a content action behind a changedSince query parameter. When the formatter parses it to a
 * date, the request passes to the wrapped action; otherwise the client is redirected to the same
 * path with changedSince set to the highest approved time from the changes provider. The formatter
 * works both ways, parsing the incoming value and formatting the redirect value, so both
 * directions must agree on one format.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.changes.ArticleChangesProvider;
import com.dorvavia.cm.webservice.changes.ChangedSinceFormatter;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentActionValidateChangedSinceParameter implements ContentAction {
    
    static final String CHANGED_SINCE = "changedSince";
    
    private final ContentAction _action;
    private final ChangedSinceFormatter _formatter;
    private final ArticleChangesProvider _articleChangesProvider;

    public ContentActionValidateChangedSinceParameter(ContentAction action, ChangedSinceFormatter formatter,
            ArticleChangesProvider articleChangesProvider) {
        _action = action;
        _formatter = formatter;
        _articleChangesProvider = articleChangesProvider;
    }

    @Override
    public void perform(ContentId contentId, Content content, String listAndOperationName, String queryString,
            HttpServletRequest originalRequest, HttpServletResponse originalResponse, ActionContext actionContext)
            throws Exception {
        // The parsed date is only tested for null; it is not handed to the wrapped action.
        Date changedSinceDate = _formatter.parse(originalRequest.getParameter(CHANGED_SINCE));
        if (changedSinceDate != null) {
            _action.perform(contentId, content, listAndOperationName, queryString, originalRequest, originalResponse, actionContext);
        } else {
            // getRequestURI excludes the query string, so any other parameters of the original
            // request are dropped from the redirect target.
            String redirectLocation = buildRedirectLocation(originalRequest.getRequestURI(), 
                    _articleChangesProvider.getHighestApprovedTime());
            originalResponse.setContentType("text/plain;charset=UTF-8");
            originalResponse.sendRedirect(redirectLocation);
        }
    }

    String buildRedirectLocation(String requestURL, long lastApprovedArticle) {
        String redirectLocation = requestURL + "?" + CHANGED_SINCE + "=" + _formatter.format(lastApprovedArticle);
        return redirectLocation;
    }
    

}
