/*
 * Builds a titled Workspace from the items of a content list for one HTTP request, passing on
 * CMException from content access.
 */
package com.dorvavia.cm.webservice.atompublishing;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentListRead;

import javax.servlet.http.HttpServletRequest;

public interface WorkspaceFromContentListFactory
{
    Workspace createWorkspace(String workspaceTitle,
                              ContentListRead contentList,
                              HttpServletRequest request)
        throws CMException;
}
