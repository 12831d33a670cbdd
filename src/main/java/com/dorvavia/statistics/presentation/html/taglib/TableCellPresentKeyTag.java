package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.util.logging.Logger;

/**
 * This tag renders the current cell key as presented by the
 * named presenter of the view in the 'context' object.
 * 
 */
public class TableCellPresentKeyTag extends TableCellTag
{
    protected static final String CLASS = TableCellPresentKeyTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    String presenterName = null;
    
    
    public TableCellPresentKeyTag()
    {
    }
    
    
    /**
     * This returns the presenter's rendering of the cell key instead of the raw key. A null
     * presenterName is passed on as it is.
     */
    public Object getCurrent()
    {
        Object key = super.getCurrent();
        
        // The context is always looked up under the fixed name "context", not under a configurable
        // one.
        ReportContext context = (ReportContext)pageContext.getAttribute("context");
        Object presentedKey = (Object)context.getView().presentKey(presenterName, key);
        
        return presentedKey;
    }


    public void setPresenter(String presenter)
    {
        this.presenterName = presenter;
    }
}
