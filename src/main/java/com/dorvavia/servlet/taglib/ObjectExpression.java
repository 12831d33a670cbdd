package com.dorvavia.servlet.taglib;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * This class represents a JSP EL expression to evaluate into an object of
 * a specific class. This class is used by tags to obtain an object given
 * an expression.
 */

@PublicApi
public class ObjectExpression {
    
    /**
     * Non-static inner class, so instances belong to an ObjectExpression; unchecked, so callers
     * need not declare it.
     */
    public class NoSuchObjectException
    extends RuntimeException {
        protected NoSuchObjectException(String message) {
            super(message);
        }
        
        protected NoSuchObjectException(Exception e) {
            super(e);
        }
    }

    private Tag tag;
    private String expression;
    private Class klass;
    
    /**
     * Constructs a object expression tag.
     * @param tag the tag
     * @param expression the expression
     * @param klass the expected class of the result
     */
    public ObjectExpression(Tag tag, String expression, Class klass) {
        this.tag = tag;
        this.expression = expression;
        this.klass = klass;
    }
    
    /**
     * Evaluates the object expression.
     * @param pageContext the page context
     * @throws NoSuchObjectException if the object could not be
     * retrieved
     */
    public Object getObject(PageContext pageContext)
    throws NoSuchObjectException {
        try {
            // A null or empty expression is rejected before any evaluation is attempted.
            if (expression == null || expression.equals("")) {
                throw new NoSuchObjectException("No forum object " +
                        "specified.");
            }
            
            // Evaluates the EL expression and coerces the result to klass; "object" is the
            // attribute name the evaluator reports in errors.
            Object result = ExpressionEvaluatorManager.evaluate("object",
                    expression, klass, tag, pageContext);
            
            // A null result is turned into an exception, so getObject() never returns null.
            if (result == null) {
                throw new NoSuchObjectException("Expression \"" + expression +
                        "\" evaluated to null.");
            }
            
            return result;
        } catch (JspException e) {
            // Evaluation failures are rethrown unchecked with the JspException kept as the cause.
            throw new NoSuchObjectException(e);
        }
    }
}
