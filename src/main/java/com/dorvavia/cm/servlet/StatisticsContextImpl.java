/*
 * Records which department path and content id a request hit, and renders them with an optional
 * type as a query string for statistics logging. Each addHit overload funnels into the two-string
 * form, which overwrites both fields, and getLogQuery reads them back.
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.cm.ContentId;
import com.dorvavia.siteengine.model.request.ContentPath;

public class StatisticsContextImpl implements StatisticsContextInternal
{
    private String contentId = null;

    private String departmentPath = null;
    
    private String type = null;
    
    /**
     * Copies only the content id and department path from the other context, and the type set here
     * stays as it is.
     */
    public void putValues(StatisticsContextImpl anotherContext)
    {
    	this.contentId = anotherContext.contentId;
    	this.departmentPath = anotherContext.departmentPath;
    }
    
    public void addHit(String departmentPath, String contentId)
    {
        this.contentId = contentId;
        this.departmentPath = departmentPath;
    }

    
    public void addHit(ContentId[] path)
    {
        addHit(path, (ContentId) null);
    }

    
    public void addHit(ContentId[] path, ContentId contentId) {
        String contentIdString = null;
        
        if (contentId != null) {
            contentIdString = 
                contentId.getContentId().getContentIdString();	 
        }
        
        addHit(DepartmentPathUtil.getDepartmentPath(path), contentIdString);
    }    

    public String getDepartmentPath()
    {
        // Drops one trailing slash, so "/news/" becomes "/news". The department path must have
        // been set by addHit before this is called.
        return (departmentPath.endsWith("/") ? 
            String.valueOf(
                departmentPath.toCharArray(), 0, departmentPath.length() - 1) : 
            departmentPath);
    }
    
    public String getLogQuery()
    {
        StringBuffer sb = new StringBuffer("?");
        
        // Example: id "42", path "/news/" and type "rss" give "?a=42&d=/news&type=rss". The "a="
        // part is left out when the hit has no article.
        if (contentId != null) {
            sb.append("a=" + contentId + "&");
        }
        
        sb.append("d=" + getDepartmentPath());
        
        if (type != null) {
        	sb.append("&type=");
        	sb.append(type);
        }
        
        return sb.toString();
    }

	public void addHit(ContentPath pathToAndIncludingPage,
			ContentPath pathAfterPage) {
        ContentId[] pathToAndIncludingPageAsArray = pathToAndIncludingPage.getAsArray();

        // The first element after the page is taken as the hit article. A null or empty remainder
        // records a hit on the page alone.
        if (pathAfterPage != null && pathAfterPage.size() > 0)
        {
            ContentId article = pathAfterPage.get(0);
            addHit(pathToAndIncludingPageAsArray, article);
        }
        else
        {
            addHit(pathToAndIncludingPageAsArray);
        }
	}

	public void setType(String type) {
		this.type = type;
		
	}
}
