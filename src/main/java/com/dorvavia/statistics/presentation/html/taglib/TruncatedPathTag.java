/*
 * Writes its string attribute HTML-escaped, shortened from the left when it is longer than
 * maxLength. truncatePath keeps the last maxLength characters, cuts further at the first slash
 * among them and prefixes "...", so the result can be up to three characters longer than
 * maxLength. escapeHtml then replaces the five HTML-special characters with entities.
 */
package com.dorvavia.statistics.presentation.html.taglib;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag truncates its given text to at most the last maxLength
 * characters, prefixed with "...". When possible the truncation is at a
 * slash (/) so you don't get partial directory names.
 * 
 *
 */
public class TruncatedPathTag extends TagSupport
{
    protected static final String CLASS = TruncatedPathTag.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    int maxLength = Integer.MAX_VALUE;
    String text;
    

    protected String truncatePath(String text)
    {
        int numChars = text.length();
        // Example: "/usr/local/share/file.txt" (25 characters) with maxLength 12 keeps
        // "are/file.txt". The first slash then leaves "/file.txt", and the output is
        // ".../file.txt".
        if(text.length() > maxLength)
        {
            // Keep the last maxLength characters
            text = text.substring(numChars - maxLength, numChars );
            // Find first slash 
            int firstSlash = text.indexOf("/");
            // With no slash in the kept part, the cut can fall inside a name, and the text is kept
            // as it is.
            if(firstSlash != -1)
            {
                text = text.substring(firstSlash, text.length());
            }
            
            text = "..." + text;
        }
        
        return text;
    }

    public int doStartTag() 
    throws JspException
    {
        
        // The truncated text replaces the attribute value held in the field.
        text = truncatePath(text);
        
        try
        {
            pageContext.getOut().write(escapeHtml(text));
        }
        catch(IOException e)
        {
            throw new JspException(e);
        }
        
        return SKIP_BODY;
    }

    private static String escapeHtml(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }
    
    public void setString(String string)
    {
        this.text = string;
    }
    
}
