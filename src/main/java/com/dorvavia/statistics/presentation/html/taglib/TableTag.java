/*
 * Builds a table of Object[] rows from the report result set and time-bin data extractor of the
 * ReportContext found under contextName, can cut it to maxRows rows, and hands it to
 * ArrayIteratorTag for iteration. If the extractor or the result set is missing, the array is left
 * unset and only a log entry is made. Any exception, including a missing context, is rethrown as a
 * JspTagException that carries only the message.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.StatisticsResultSet;
import com.dorvavia.statistics.TimeBinDataExtractor;
import com.dorvavia.statistics.presentation.html.TableBuilder;
import com.dorvavia.statistics.presentation.servlet.ReportContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/**
 * This tag expects a ReportContext context. It builds a table from the
 * report result set and data extractor of the context and iterates over
 * its rows.
 * 
 * The tag may be given the 'maxRows' attribute.
 * 
 *
 */
public class TableTag extends ArrayIteratorTag
{
    protected static final String CLASS = TableTag.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    int maxRows = 0;
    String contextName = "context";
    
    public void prepare() throws JspTagException
    {
        logger.entering(CLASS,"prepare");
        
        try
        {
            ReportContext context =
                (ReportContext)pageContext.getAttribute(contextName,PageContext.PAGE_SCOPE);
            
            context.getPresenter();
            TimeBinDataExtractor extractor = context.getDataExtractor();
            StatisticsResultSet statistics = context.getReportResultSet();
            
            if(extractor != null && statistics != null)
            {
                TableBuilder table = new TableBuilder();
                Object[][] tableArray = table.buildTable(statistics, extractor);
                // A maxRows of zero or less means no limit. Example: 50 built rows with maxRows 20
                // copy rows 0 to 19 into a new array. The row arrays themselves are shared, not
                // copied.
                if(maxRows > 0 && tableArray != null && tableArray.length > maxRows)
                {
                    Object[][] limited = new Object[maxRows][];
                    System.arraycopy(tableArray,0,limited,0,maxRows);
                    tableArray = limited;
                }

                logger.logp(Level.FINEST,CLASS,"prepare","The table",tableArray);
                
                setArray(tableArray);
            }
            else
            {
                logger.logp(Level.FINEST,CLASS,"prepare","No table",new Object[] { context});
            }
        }
        catch(Exception e)
        {
            throw new JspTagException(e.getMessage());
        }
        finally
        {
            // The exit is logged on the normal path and on the failure path alike.
            logger.exiting(CLASS,"prepare");
        }
    }
    
    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }

    public void setMaxRows(int numRows)
    {
        this.maxRows = numRows;
    }
}
