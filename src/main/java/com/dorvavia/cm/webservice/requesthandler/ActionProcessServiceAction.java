/*
 * Dispatches on the first path segment. The splitter yields a service name and the remaining path,
 * the name selects an Action from the map, and that action handles the remaining path.
 */
package com.dorvavia.cm.webservice.requesthandler;

import com.dorvavia.cm.webservice.requesthandler.parser.PathSplitter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionProcessServiceAction implements Action
{
    private final PathSplitter pathSplitter;
    private final Map actions;

    public ActionProcessServiceAction(Map actions, PathSplitter pathSplitter)
    {
        this.actions = actions;
        this.pathSplitter = pathSplitter;
    }

    @Override
    public void perform(String path, String queryString,
            HttpServletRequest servletRequest,
            HttpServletResponse servletResponse, ActionContext actionContext)
            throws Exception
    {
        String[] splitPath = pathSplitter.splitPath(path);

        // The splitter's result is read as name at index 0 and rest at index 1, so it must return
        // at least two elements.
        String serviceString = splitPath[0];
        String remainingPath = splitPath[1];

        Action action = (Action) actions.get(serviceString);

        if (action != null)
        {
            action.perform(remainingPath, queryString, servletRequest,
                    servletResponse, actionContext);
        }
        else
        {
            // A name with no entry in the map ends the request with this exception.
            throw new ServiceNotFoundException("No service maching '"
                    + serviceString + "'.");
        }
    }
}
