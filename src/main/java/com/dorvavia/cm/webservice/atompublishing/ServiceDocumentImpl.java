/*
 * Collects workspaces through addWorkspace. getWorkspaces returns a fresh copy each time, so
 * callers may change it without affecting this document.
 */
package com.dorvavia.cm.webservice.atompublishing;

import java.util.ArrayList;
import java.util.List;

public class ServiceDocumentImpl
    implements ServiceDocument
{
    private List/*<Workspace>*/ _workspaces = new ArrayList/*<Workspace>*/();

    @Override
    public List/*<Workspace>*/ getWorkspaces()
    {
        return new ArrayList(_workspaces);
    }

    public void addWorkspace(Workspace workspace)
    {
        _workspaces.add(workspace);
    }
}
