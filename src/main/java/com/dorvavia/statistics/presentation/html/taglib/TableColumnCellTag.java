/*
 * Renders its body only for cells whose column index in the enclosing iterator lies between
 * startColumn and endColumn inclusive, where an endColumn of -1 means every remaining column.
 * prepare runs first on each start tag.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.core.LoopTag;

public class TableColumnCellTag extends TableCellTag
{
    protected static final String CLASS = TableColumnCellTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    int startColumn = 0;
    int endColumn = -1; // Rest of columns
    
    public void setStartColumn(int startCol)
    {
        startColumn = startCol;
    }
    
    public void setEndColumn(int endCol)
    {
        endColumn = endCol;
    }
    
    public int doStartTag() 
    throws JspException
    {
        prepare();
        int doBody = SKIP_BODY;
        LoopTag parent = getIteratorParent();
        if(parent != null)
        {
            int currentIndex = parent.getLoopStatus().getIndex();
            if(currentIndex >= startColumn)
            {
                // Example: startColumn 1 and endColumn 3 render indexes 1, 2 and 3, and endColumn
                // -1 renders every index from 1 on. Without an iterator parent nothing renders.
                if(endColumn == -1 || endColumn >= currentIndex)
                {
                    doBody = EVAL_BODY_INCLUDE;
                }
            }
        }
        return doBody;
    }
}
