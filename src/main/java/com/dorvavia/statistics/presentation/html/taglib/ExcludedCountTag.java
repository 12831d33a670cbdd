/*
 * Evaluates its body only when a top list table has more rows than the view allows, and first
 * publishes page attributes that describe the rows left out. The table comes from setTable, and
 * the limit from the TopListView of the page's report context for tableName. indexVar receives the
 * limit, keyVar a localized count text and valueVar an optional column sum.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;
import com.dorvavia.statistics.presentation.servlet.TopListView;

import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Tag that checks if rows of the top list table
 were excluded, i.e if the top list was limited.
 */
public class ExcludedCountTag extends BodyTagSupport
{
    protected static final String CLASS = ExcludedCountTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    String valueVar;
    String keyVar;
    String indexVar;
    String tableName;
    /**
     * Column to sum over the excluded rows; the default -1 makes getSum return an empty string.
     */
    int    sumExcludedColumn = -1;
    Object[][] table;
    int excludedStart;
    ReportContext context;

    public int doStartTag()
        throws JspTagException
    {
        try {
            int result = SKIP_BODY;
            context = ContextUtil.getReportContext(pageContext);
            // The page's view must be a TopListView, or this cast throws and the tag fails.
            TopListView view = (TopListView) context.getView();
            int maxLength = view.getMaxTopListItems(tableName);
            // With 10 rows and a limit of 5: excludedStart becomes 4, indexVar gets 5, and keyVar
            // reads 6 followed by the localized excludedcount text. With 5 rows or fewer, the body
            // is skipped and no attribute is set.
            if (maxLength < table.length) {
                excludedStart = maxLength - 1;
                pageContext.setAttribute(indexVar, new Integer(maxLength), PageContext.PAGE_SCOPE);
                pageContext.setAttribute(keyVar, getKey(),  PageContext.PAGE_SCOPE);
                pageContext.setAttribute(valueVar, getSum(),  PageContext.PAGE_SCOPE);
                result = EVAL_BODY_INCLUDE;
            } 
            return result;
        } catch (Exception e) {
            JspTagException tagException = new JspTagException(e.getMessage());
            // The original exception is kept as the cause.
            tagException.initCause(e);
            throw tagException;
        }
    }

    public Object getSum ()
    {
        if (sumExcludedColumn >= 0) {
            // The sum ReportContext computes for this column starting at row excludedStart is
            // converted to long and returned as its decimal text.
            return new Long((long) ReportContext.sumColumnBeginningAtRow(table,
                                                                  sumExcludedColumn, 
                                                                  excludedStart)).toString();
        } else {
            return "";
        }
    }

    public String getKey ()
    {
        // Counts rows from excludedStart to the end of the table, then appends the localized
        // label.
        return (table.length - excludedStart) + " " + context.localize("excludedcount");

    }
    
    public void setIndexVar (String name)
    {
        this.indexVar = name;
    }

    public void setKeyVar (String name)
    {
        this.keyVar = name;
    }

    public void setValueVar (String name)
    {
        this.valueVar = name;
    }

    public void setSumExcludedColumn (int column)
    {
        this.sumExcludedColumn = column;
    }

    public void setTable (Object table)
    {
        this.table = (Object[][]) table;
    }

    public void setTableName (String name)
    {
        this.tableName = name;
    }
}
