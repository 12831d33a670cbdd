/*
 * Looks up a top-list table through the report context and, when it has rows, stores it in page
 * scope under the tag id and renders the body. The context under contextName must hold a
 * TopListView, because its view is cast to one. Report type and category come from the tag
 * attribute first, then from the view's setting for this id, then from the context. Type comes
 * from the attribute or the view, and report from the attribute or the context. Type "reports"
 * fetches the top list for category and report type, "children" fetches the child top list of one
 * report, and any other type gives no table.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.presentation.servlet.ReportContext;
import com.dorvavia.statistics.presentation.servlet.TopListView;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag needs a context with a TopListView
 * Body is rendered if there is any data fo the specified
 * id
 * 
 *
 */
public class TopListTag extends BodyTagSupport
{
    protected static final String CLASS = TopListTableTag.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    String type;
    String category;
    String reportType;
    String report;
    int limit = -1;
    String contextName = "context";
    
    public int doStartTag() throws JspTagException
    {
        logger.entering(CLASS,"doStartTag");
        int renderBody = SKIP_BODY;
        try
        {
            // The attributes are copied to locals, so filling in defaults below leaves the
            // attribute fields untouched and each start tag resolves them again.
            String reportType = this.reportType;
            String report = this.report;
            String category = this.category;
            String type = this.type;
            ReportContext context = (ReportContext)pageContext.getAttribute(contextName,PageContext.PAGE_SCOPE);
            
            TopListView view = (TopListView)context.getView();

            /*
             * Get reportType from view unless explicitly specified in the
             * tag.
             * 
             * If not available get it from the context
             */
            if(reportType == null)
            {
                reportType = view.getReportTypeForTopList(id);
                if(reportType == null)
                {
                    reportType = context.getReportType();
                }
            }

            if(category == null)
            {
                category = view.getCategoryForTopList(id);
                if(category == null)
                {
                    category = context.getCategory();
                }
            }

            if(report == null)
            {
                report = context.getReport();
            }
            
            logger.logp(Level.FINER,CLASS,"doStartTag","Getting top list",
                    new Object[] { this.type, category, reportType, report, context.getTimeSelection()});
            Object[][] table = null;
            if(type == null)
            {
                type = view.getTopListType(id);
            }
            // A type that is still null after the view lookup throws here and ends up as a
            // JspTagException.
            if(type.equals("reports"))
            {
                table = context.getTopListTable(category, reportType, context.getTimeSelection());
            }
            else if(type.equals("children"))
            {
                table = context.getChildTopListTable(category, reportType, report, context.getTimeSelection());
            }
            
            logger.logp(Level.FINER,CLASS,"doStartTag","Top list table",table);
            // An empty or absent table renders nothing and leaves the id attribute untouched.
            if((table != null) && table.length > 0)
            {
                pageContext.setAttribute(id, table, PageContext.PAGE_SCOPE);
                renderBody = EVAL_BODY_INCLUDE;
            }
            
            return renderBody;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new JspTagException(e.getMessage());
        }
        finally
        {
            // The exit log records the returned constant, or SKIP_BODY when an exception was
            // thrown.
            logger.exiting(CLASS,"doStartTag",new Integer(renderBody));
        }

    }

    public void setCategory(String category)
    {
        this.category = category;
    }
    
    public void setReportType(String reportType)
    {
        this.reportType = reportType;
    }
    
    public void setLimit(int limit) 
    {
        this.limit = limit;        
    }

    public void setReport(String report)
    {
        this.report = report;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }

    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }

}
