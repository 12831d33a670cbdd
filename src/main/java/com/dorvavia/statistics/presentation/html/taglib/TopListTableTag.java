package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;
import com.dorvavia.statistics.presentation.servlet.TopListView;

import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * This tag iterates over a top list table. When the view of the 'context'
 * object is a TopListView, the number of items is limited to the maximum
 * configured there for the given type.
 * 
 *
 */
public class TopListTableTag extends ArrayIteratorTag 
{
    protected static final String CLASS = TopListTableTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    String type;
    String contextName = "context";
    
    /**
     * The array must already be set through setToplist, because its length is read here.
     */
    public void prepare()
    throws JspTagException
    {
        try
        {
            ReportContext context = (ReportContext)pageContext.getAttribute(contextName, PageContext.PAGE_SCOPE);
            
            // For any other kind of view, the inherited maxLength is left unchanged.
            if(context.getView() instanceof TopListView)
            {
                TopListView view = (TopListView)context.getView();

                maxLength = view.getMaxTopListItems(type);
                // Example: with a limit of 10 and 15 rows, maxLength becomes 9. With exactly 10
                // rows it stays 10.
                if(maxLength < array.length)
                {
                    // Compensate for last row
                    maxLength--;
                }
            }
        }
        catch(Exception e)
        {
            throw new JspTagException(e.getMessage());
        }
    }

    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }
    
    public void setToplist(Object toplist)
    {
        setArray(toplist);
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
}
