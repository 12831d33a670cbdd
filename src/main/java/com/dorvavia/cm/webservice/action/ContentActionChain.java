/*
 * Runs a list of ContentActions one after another with identical arguments, first those given to
 * the constructor in order, then any added later. An exception from one action stops the chain and
 * propagates, so the actions after it do not run.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Chain multiple {@link ContentAction} in a chain.
 */
public class ContentActionChain implements ContentAction {

    private List<ContentAction> list;

    public ContentActionChain(ContentAction... actions) {
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list on which add
        // would fail.
        list = new ArrayList<ContentAction>(Arrays.asList(actions));
    }

    @Override
    public void perform(ContentId contentId, Content content, String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws Exception {
        for (ContentAction action : list) {
            action.perform(contentId, content, path, queryParameters, request, response, actionContext);
        }
    }

    public void add(ContentAction action) {
        list.add(action);
    }
}
