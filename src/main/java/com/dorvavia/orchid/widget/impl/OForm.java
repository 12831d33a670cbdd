/*
 * Renders an HTML form with hidden session fields and client-side scroll-position handling, and
 * turns request data into frame events. initSelf puts a placeholder onSubmit function in the head
 * and adds two hidden scroll fields. It also adds storeScrollPos and triggerOnSubmit to the form's
 * onSubmit list and restoreScrollPos to the body's onLoad list. OHTMLPage.localRender later fills
 * onSubmit with calls to the listed functions and clears the list after output. decodeSelf builds
 * frame events from request parameters and from data stored in the window state. It queues them
 * only after a WidgetEventListener has been registered.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.FrameState;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.WindowState;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.EventTrigger;
import com.dorvavia.orchid.event.FrameEvent;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Renders an HTML form. Also automatically adds input fields
 * containing the window- and frame session IDs.
 */
public class OForm
    extends OExtendedWidgetBase
	implements EventTrigger
{
	public final static String CLASS = OForm.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	private String action;
    private String method;
    private String acceptCharset = "UTF-8";

    /**
     * Holds every listener passed to addFrameEventListener, in registration order;
     * getEventListeners filters it by type.
     */
    private ArrayList frameEventListeners;
    /**
     * Becomes true with the first WidgetEventListener and is never reset; decodeSelf queues frame
     * events only while it is true.
     */
    private boolean hasWidgetEventListeners = false;
    /**
     * The single onSubmit definition placed in the head; setOnSubmitFunctionBody replaces its text
     * in place.
     */
    private OJavaScriptFunction onSubmitFunction;
    /**
     * Functions whose calls OHTMLPage.localRender writes into the onSubmit body; the page clears
     * this list after each render.
     */
    private JavaScriptFunctionList onSubmitFunctions;
    
    public OForm()
    {
        this.frameEventListeners = new ArrayList();
    }
    
    /*
     * Override
     */

	public void initSelf( OrchidContext oc )
    	throws OrchidException
	{
		OJavaScript onSubmit = new OJavaScript();
		onSubmitFunction = new OJavaScriptFunction();
		onSubmitFunctions = new JavaScriptFunctionList();
		// Empty placeholder, so onSubmit is defined even if no body is ever set.
		onSubmitFunction.setFunction("onSubmit", "function onSubmit() {}");
		onSubmit.addFunction(onSubmitFunction);

		// Both scroll fields start at "0", which restoreScrollPos passes to window.scroll as the
		// top-left corner.
		OHidden scrollPosX = new OHidden();
		scrollPosX.setValue("0");
		addAndInitChild(oc, scrollPosX);
		OHidden scrollPosY = new OHidden();
		scrollPosY.setValue("0");
		addAndInitChild(oc, scrollPosY);

		OJavaScriptFunction storeScrollPosFunc = new OJavaScriptFunction();
		String function =
		    "function storeScrollPos() {\n";
		// Tries several scroll properties in turn and takes the first branch that matches; if none
		// matches, leftPos and topPos stay undefined when written to the fields.
		function = function +
		" var leftPos;\n"+
		" var topPos;\n"+
		" if (typeof(window.pageYOffset) == 'number') {\n"+
		"   //Netscape compliant\n"+
		"   topPos = window.pageYOffset;\n"+
		"   leftPos = window.pageXOffset;\n"+
		" } else if (document.documentElement &&\n"+
		"            (document.documentElement.scrollLeft ||\n"+
		"             document.documentElement.scrollTop)) {\n"+
		"   //IE6 standards compliant mode\n"+
		"   topPos = document.documentElement.scrollTop;\n"+
		"   leftPos = document.documentElement.scrollLeft;\n"+
		" } else if (document.body && \n"+
		"            (document.body.scrollLeft ||\n"+
		"             document.body.scrollTop ) ) {\n"+
		"   //DOM compliant\n"+
		"   topPos = document.body.scrollTop;\n"+
		"   leftPos = document.body.scrollLeft;\n"+
		" } else if (document.body.parentNode &&\n"+
		"            (document.body.parentNode.scrollLeft ||\n"+
		"             document.body.parentNode.scrollTop)) {\n"+
		"   //Not so compliant\n"+
		"   topPos = document.body.parentNode.scrollTop;\n"+
		"   leftPos = document.body.parentNode.scrollLeft;\n"+
		" }\n" +
		" " + scrollPosX.getJSElementId() + ".value = leftPos;\n" +
		" " + scrollPosY.getJSElementId() + ".value = topPos;\n" +
		"}\n";
		// The hidden fields' element ids are written into the script text, which is why those
		// fields are created first.
		storeScrollPosFunc.setFunction("storeScrollPos", function);
		onSubmitFunctions.addFunction(storeScrollPosFunc, true);


        OJavaScriptFunction triggerOnSubmitListeners = new OJavaScriptFunction();

        // Fires the custom jQuery event 'pp_onSubmit' on document during submission, so other
        // scripts can react without changing onSubmit itself.
        triggerOnSubmitListeners.setFunction("triggerOnSubmit",
                           "function triggerOnSubmit() {"+
                                "jQuery(document).trigger('pp_onSubmit');"+
                        "}");

        onSubmitFunctions.addFunction(triggerOnSubmitListeners, true);

        OBody body = (OBody) getTree().getWidget("body");
            
        OJavaScriptFunction restoreScrollPosFunc = new OJavaScriptFunction();
        function =
            "function restoreScrollPos() {\n"+
            " var scrollPosX = " + scrollPosX.getJSElementId() + ".value;\n" +
            " var scrollPosY = " + scrollPosY.getJSElementId() + ".value;\n" +
            " if (window.scroll) {\n"+
            "    window.scroll(scrollPosX, scrollPosY);\n"+
            " }\n"+
            "}\n";
        restoreScrollPosFunc.setFunction("restoreScrollPos", function);
        // Goes into the body's onLoad list, so the page scrolls on load to whatever values the
        // hidden fields hold.
        body.getOnLoadFunctions().addFunction(restoreScrollPosFunc, true);  
        
        OJavaScript resetScrollPos = new OJavaScript();
        OJavaScriptFunction resetScrollPosFunc = new OJavaScriptFunction();
        function =
            "function resetScrollPos() {\n"+
            " " + scrollPosX.getJSElementId() + ".value = 0;\n" +
            " " + scrollPosY.getJSElementId() + ".value = 0;\n" +
            "}\n";
        resetScrollPosFunc.setFunction("resetScrollPos", function);
        // resetScrollPos is only defined in the head; nothing here adds it to a call list, so
        // callers must invoke it themselves.
        resetScrollPos.addFunction(resetScrollPosFunc);

		WidgetUtil.addHeadJavaScript(oc, onSubmit, true);
		WidgetUtil.addHeadJavaScript(oc, resetScrollPos, true);
	}

	public String getAction()
	{
	    return action ;
    }
	
	public String getAcceptCharset()
	{
	    return acceptCharset ;
    }
	
	public String getMethod()
	{
	    return method ;
    }
	
	public String getName() throws OrchidException
	{
	    return getCompoundId();
    }
	
	/**
	 * Sets the values localRender writes into the form tag; if it is not called, the concatenation
	 * prints "null" for action and method.
	 */
	public void init( String action, String method, String publicId )
		throws OrchidException
	{
		this.action = action;
		this.method = method;
		setPublicId(publicId);
	}
	
	/**
	   * Registers a listener receiving frame event listeners.
	   */
	  public void addFrameEventListener( OrchidEventListener l )
	  {
          frameEventListeners.add(l);
          if(l instanceof WidgetEventListener) {
              hasWidgetEventListeners = true;
          }
	  }
	  
	  /**
	   * Looks for frame events.
	   */
	  public final void decodeSelf( OrchidContext oc )
		  throws OrchidException
      {
	      // The cast limits this method to OrchidContextImpl contexts; any other context throws
	      // ClassCastException.
	      OrchidContextImpl orchidContext = (OrchidContextImpl)oc;
	      
	      //Check if there is a frame event frame this form.
		  EventData eventData = EventDataCodec.decode(
		      orchidContext.getDevice().getParameterMap() );

		  // A null decode result means the request carried no event data, and nothing is queued.
		  if( eventData != null) {
	      	  FrameEvent frameEvent = new FrameEvent(this);
	  		  frameEvent.setData(eventData);

	  		  // Without a WidgetEventListener the event is built and then dropped.
	  		  if(hasWidgetEventListeners) {
                  orchidContext.addWidgetEvent(this, frameEvent);
              }
	      }

	      
	      //Check if a popup window has registered an event to be delivered
	      //on return.
          
	      EventData externalEventData= ((WindowStateImpl)orchidContext.
	              getWindowState()).getEventData();

		  // The stored data is cleared after handling, whether or not it was queued, so it is
		  // delivered at most once.
		  if(externalEventData != null) {
		      externalEventData.getTarget();
		      
		      FrameEvent frameEvent= new FrameEvent(this);
		      frameEvent.setData(externalEventData);
		      
              if(hasWidgetEventListeners) {
                  orchidContext.addWidgetEvent(this, frameEvent);
              }
              ((WindowStateImpl)orchidContext.getWindowState()).
                      setEventData(null);
		  }
      }
	  	  	  
	  /**
	   * Implementation of EventTrigger interface.
	   * @return <em>all</em> the listeners of a particular
	   * event type.
	   */
    public List getEventListeners( Class c )
	{
	  	// Returns a new list of the listeners that are instances of c, in registration order. For
	  	// example, passing WidgetEventListener.class returns only those, and a listener
	  	// implementing several types appears in each matching result.
	  	List list = new ArrayList();
	  	
	  	for(Iterator iter = frameEventListeners.iterator();
            iter.hasNext();) {
		    Object o = iter.next();
		    if(c.isInstance(o)) {
		      	list.add(o);
		    }
	  	}
	  	
	  	return list;
	}
    
    /**
     * Defines the body of the onSubmit function. 'function onSubmit() { ' and
     * ' }\n' is added automatically.
     */
    public void setOnSubmitFunctionBody(String body)
    {
        onSubmitFunction.setFunction("onSubmit",
                "function onSubmit() {\n"
                + body + "\n"
                + "}\n");
    }
    
    /**
     * @returns the functions object that acts as a container for the onSubmit functions. 
     */
    public JavaScriptFunctionList getOnSubmitFunctions()
    {
        return onSubmitFunctions;
    }


	/*
	 * Implement Widget
	 */

	public void localRender( OrchidContext oc )
		throws IOException,OrchidException
	{
		Device device = oc.getDevice();

		// The name and id attributes both take the public id.
		device.print("<form action='"+getAction()+"'");
		device.print(" method='"+getMethod()+"'");
		device.print(" name='"+getPublicId()+"'");
        device.println(" id='"+getPublicId()+"'>");

		// Render session parameters
		renderSessionParamsAsHiddenFields(oc);

		// Child widgets render after the session fields and before the "ofc" marker, which is
		// always the form's last input.
		renderChildren(oc);

		renderHidden( oc, "ofc", "true");

		device.println("</form>");
	}


	/*
	 * Protected
	 */

	protected void renderSessionParamsAsHiddenFields( OrchidContext orchidContext )
		throws IOException
	{
		OrchidContextImpl oc = (OrchidContextImpl)orchidContext;
		WindowState window = oc.getWindowState();

		// "owid" is written only when a window state exists; the three frame fields likewise
		// depend on a frame state.
		if( window != null ) {
			renderHidden(oc, "owid", window.getWindowId());
		}

		FrameState targetFrameState = oc.getFrameState();

		//Try to put all initial OFRAME information
		//about this frame.

		if( targetFrameState != null ) {
			// The frame id is turned into a string by concatenation with an empty string.
			renderHidden(oc, "ofid", ""+targetFrameState.getFrameId());
			renderHidden(oc, "ofn", targetFrameState.getName());
			renderHidden(oc, "ofs", "true");
		}
	}

	/**
	 * Renders an HTML hidden input.
	 */
	protected void renderHidden( OrchidContext oc, String name, String value )
		throws IOException
	{
		Device device = oc.getDevice();

	    device.print("<input type='hidden' name='");
	    device.print(name);
	    device.print("' value='");
	    device.print(value);
	    device.println("' />");
	}
}
