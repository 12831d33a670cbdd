/*
 * Body tag whose doEndTag copies the buffered body unchanged to the enclosing page writer;
 * getManager returns the manager field.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import com.dorvavia.statistics.Manager;

import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ManagerTag extends BodyTagSupport
{
    protected static final String CLASS = ManagerTag.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    public final static String attributeName = "manager";
    
    Manager manager;
    
    Object oldAttribute;

    public ManagerTag ()
    {
    }

    public void doInitBody ()
        throws JspException
    {
    }

    public int doEndTag ()
        throws JspException
    {
        try {
            // Null when the body was empty or not buffered, and then nothing is copied.
            BodyContent content = getBodyContent();
            if (content != null) {
                content.writeOut(pageContext.getOut());
            }
            return EVAL_PAGE;
        } catch (Exception e) {
            // Write failures are wrapped with their cause.
            throw new JspException (e);
        }
    }
   
    public Manager getManager ()
    {
        return manager;
    }
}
