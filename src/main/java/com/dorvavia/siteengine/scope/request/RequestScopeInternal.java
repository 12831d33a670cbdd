/*
 * Write side of RequestScope used while a request is set up: setters for view, mode and the three
 * paths, plus reading and extending the trailing path.
 */
package com.dorvavia.siteengine.scope.request;

import com.dorvavia.cm.ContentId;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.model.request.RequestScope;

public interface RequestScopeInternal extends RequestScope {
    public void setView(String view);
    public void setMode(String mode);

    public void setContentPath(ContentPath path);
    public void setOriginalContentPath(ContentPath originalPath);
    
    public void setTrailingPath(ContentPath contentPath);
    public ContentPath getTrailingPath();
    
    public void addToTrailingPath(ContentId contentId);

}
