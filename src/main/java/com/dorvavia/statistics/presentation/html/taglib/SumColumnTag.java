/*
 * Exposes the sum of one table column, counted from a start row, as a string page attribute named
 * by valueVar, and renders its body only when the start row lies inside the table. The table must
 * be set before doStartTag, which reads its length. getSum casts the result of
 * ReportContext.sumColumnBeginningAtRow to a long before turning it into text. A negative
 * sumColumn, the default, yields an empty string instead of a number.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SumColumnTag extends BodyTagSupport 
{
    protected static final String CLASS = ExcludedCountTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    String valueVar;
    String tableName;
    int sumColumn = -1;
    Object[][] table;
    int startRow;
    ReportContext context;
    
    public int doStartTag() 
    throws JspTagException 
    {
        try
        {
            int renderBody = SKIP_BODY;
            context = ContextUtil.getReportContext(pageContext);
            // Example: with a three-row table, startRow 3 skips the body and sets no attribute,
            // while startRow 0 to 2 render it.
            if(startRow < table.length)
            {
                pageContext.setAttribute(valueVar, getSum(), PageContext.PAGE_SCOPE);
                renderBody = EVAL_BODY_INCLUDE;
            }
                
            return renderBody;
        }
        catch(Exception e)
        {
            // initCause keeps the original exception, since this JspTagException constructor takes
            // only a message.
            JspTagException e2 = new JspTagException(e.getMessage());
            e2.initCause(e);
            throw e2;
        }
    }
    
    public Object getSum()
    {
        if(sumColumn >= 0)
        {
            long count = (long)ReportContext.sumColumnBeginningAtRow(table, sumColumn, startRow);
            return new Long(count).toString();
        }
        else
        {
            return "";
        }
    }

    public void setStartRow(int startRow)
    {
        this.startRow = startRow;
    }

    public void setSumColumn(int sumColumn)
    {
        this.sumColumn = sumColumn;
    }


    public void setTable(Object table) 
    {
        this.table = (Object[][])table;
    }
    
    public void setTableName(String name)
    {
        this.tableName = name;
    }
    
    public void setValueVar(String valueVar)
    {
        this.valueVar = valueVar;
    }

}
