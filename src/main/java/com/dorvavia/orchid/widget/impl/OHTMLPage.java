package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.TopLevelWidget;

import java.io.IOException;

/**
 * Top-level page widget. It renders either a body or a frameset, and the body wins if both are
 * set.
 */
public class OHTMLPage
    extends OWidgetBase
    implements TopLevelWidget
{
    private OHead head;
    private OBody body;
    private OFrameSet frameSet;
    private JavaScriptFunctionList onLoadFunctions;
    private JavaScriptFunctionList onSubmitFunctions;
    
    public OHTMLPage()
    {
        this.onLoadFunctions = new JavaScriptFunctionList();
        this.onSubmitFunctions = new JavaScriptFunctionList();

    }

    /**
     * Adds the OHead widget that renders the head tag.
     * @throws OrchidException if one has already been added.
     */
    public void setHead(OrchidContext oc, OHead head)
    	throws OrchidException
    {
    	// Head, body and frameset can each be set only once; a second call throws.
    	if( this.head == null ) {
    		this.head = head;
    		
    		addAndInitChild(oc, head);
    	}
    	else {
    		throw new OrchidException("Head widget already set");
    	}
    }
    
    public void setFrameSet(OrchidContext oc, OFrameSet frameSet)
            throws OrchidException
    {
        if( this.frameSet == null ) {
            this.frameSet = frameSet;
            
            addAndInitChild(oc, frameSet);
        }
        else {
            throw new OrchidException("Frameset widget already set");
        }
    }

    public OHead getHead()
    {
        return head;
    }

    /**
     * Adds the OBody widget that renders the body tag.
     * @throws OrchidException if one has already been set.
     */
    public void setBody(OrchidContext oc, OBody body)
    	throws OrchidException
    {
    	if( this.body == null ) {
    		this.body = body;
    		
    		addAndInitChild(oc, body);
    	}
    	else {
    		throw new OrchidException("Body widget already set");
    	}
    }
    
    /**
     * Returns the body widget for this page.
     */
    public OBody getBody()
    {
        return body;
    }

    /**
     * @returns the functions object that acts as a container for the onLoad functions. 
     */
    public JavaScriptFunctionList getOnLoadFunctions()
    {
        return onLoadFunctions;
    }
    
    /**
     * @returns the functions object that acts as a container for the onSubmit functions. 
     */
    public JavaScriptFunctionList getOnSubmitFunctions()
    {
        return onSubmitFunctions;
    }
    
    /*
     * Implements Widget.
     */
       
    public void localRender(OrchidContext orchidContext)
    	throws IOException, OrchidException
    {
        Device device = orchidContext.getDevice();
 
        // onLoad and onSubmit functions can be added in the body/form, so we need
        // to fetch them again for rendering on the page level after all widgets have
        // been added before we set the html page to the head.
        if( body != null ) {
            // Must run before head.render so the collected functions reach the head. A body needs
            // a head, because head is used here without a null check.
            head.addJavaScript(orchidContext, body.getOnLoadFunctions().getFunctionJavaScript(), false);
            // The onLoad body becomes the calls to every collected function.
            body.setOnLoadFunctionBody(body.getOnLoadFunctions().getFunctionCalls());
            if(body.getForm() != null) {
                head.addJavaScript(orchidContext, body.getForm().getOnSubmitFunctions().getFunctionJavaScript(), false);
                body.getForm().setOnSubmitFunctionBody(body.getForm().getOnSubmitFunctions().getFunctionCalls());
            }
        }
        

        device.println("<?xml version='1.0' encoding='UTF-8'?>");

        // A body selects the Transitional doctype; otherwise the Frameset doctype is used.
        if (body != null) {
            device.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"");
            device.println("\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        } else {
            device.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\"");
            device.println("\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">");
        }
        device.println("<html xmlns='http://www.w3.org/1999/xhtml' xmlns:dorvavia='http://www.dorvavia.com/dorvavia/cm/app/gui'>");

        // Let head widget render child head/header tags
        if( head != null ) {
            head.render(orchidContext);
        }
        
        // Let the body or the frames render its content.
        if( body != null ) {
            // The frameset is rendered only when there is no body.
            body.render(orchidContext);
        }
        else if (frameSet != null) {
            frameSet.render(orchidContext);
        }
        
        device.println("</html>");
                
        // Clear functions on page level
        if( body != null ) {
            // Clears the lists after rendering, so a later render starts empty and functions must
            // be added again before it.
            body.getOnLoadFunctions().clearFunctions();
            if(body.getForm() != null) {
                body.getForm().getOnSubmitFunctions().clearFunctions();
            }
        }
        
    }
}
