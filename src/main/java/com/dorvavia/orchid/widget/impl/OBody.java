package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;

import java.io.IOException;

/**
 * This widget is responsible for rendering the body in an HTML page.
 */
public class OBody extends OExtendedWidgetBase
{
    protected static String CLASS = OBody.class.getName();

    private String onMouseClick;
	private OForm form;
    private OJavaScriptFunction onLoadFunction;
    private JavaScriptFunctionList onLoadFunctions;
	private String stylesheetClass;
	
	/*
	 * Override
	 */

	public void initSelf(OrchidContext orchidContext) throws OrchidException
	{
		// OForm finds the body by this public id and casts the result to OBody. Renaming it breaks
		// form initialization.
		setPublicId("body");

		// Add onLoad javascript function to head JS
		OJavaScript onLoad = new OJavaScript();
		
		onLoadFunction = new OJavaScriptFunction();
        onLoadFunctions = new JavaScriptFunctionList();
        
        // Insert an empty onLoad function, just to have it defined in case it's called
		onLoadFunction.setFunction("onLoad", "function onLoad() {}");
		onLoad.addFunction(onLoadFunction);
		// The onLoadFunction object is kept, so setOnLoadFunctionBody can later replace its text
		// in place.
		WidgetUtil.addHeadJavaScript(orchidContext, onLoad, true);
	}

    /**
     * Adds the specified form. Note that there can only be one form per body.
     * @throws OrchidException if there is already a form widget.
     */
	public void setForm(OrchidContext oc, OForm form) throws OrchidException
	{
		// Only one form is allowed per body. A second call throws and does not add the form.
		if( this.form == null ) {
			this.form = form;
			
			// Adding the form runs its initSelf, which needs this body already registered under
			// the id "body".
			addAndInitChild(oc, form);
		}
		else {
			throw new OrchidException("Form widget already added");
		}
	}
    
	public OForm getForm()
	{
		return this.form;
	}

	public String getStylesheetClass()
	{
		return stylesheetClass;
	}

	public void setStylesheetClass(String stylesheetClass)
	{
		this.stylesheetClass = stylesheetClass;
	}

    /**
     * Defines the body of the onLoad function. 'function onLoad() { ' and
     * ' }\n' is added automatically.
	 */
	public void setOnLoadFunctionBody(String body)
	{
	    // Replaces the whole function and inserts the body verbatim. For example, "a();" gives
	    // "function onLoad() {\na();\n}\n".
	    onLoadFunction.setFunction("onLoad",
	            "function onLoad() {\n"
	            + body + "\n"
	            + "}\n");
	}
	
	/**
	 * @returns the functions object that acts as a container for the onLoad functions. 
	 */
	public JavaScriptFunctionList getOnLoadFunctions()
	{
	    return onLoadFunctions;
	}

	/**
     * Returns the onmouseclick event handler defined for this body tag. 
     */
    public String getOnMouseClick()
    {
        return onMouseClick;
    }

    /**
     * Sets the onmouseclick event handler.
     */
    public void setOnMouseClick(String s)
    {
        onMouseClick = s;
    }

	/*
	 * Implement Widget
	 */

	public void localRender(OrchidContext orchidContext)
		throws IOException, OrchidException
	{
		Device device = orchidContext.getDevice();
		
		device.print("<body");
		// The class attribute is written only when a stylesheet class is set.
		if (stylesheetClass != null) {
			device.print(" class='" + stylesheetClass + "'");
		}

		if( onMouseClick != null ) {
		    device.print(" onclick='" + onMouseClick + "'");
        }
        
		// Tacks on function calls to the onload javascript function.
        // This function call is defined from widgets added to the page that needs to
		// have a function on load, e.g., form widgets.
		device.print(" onload='onLoad();");
		
		// Closes the onload attribute opened by the previous print. These two prints must stay
		// together.
		device.print(" idleCursor();'");
		
        // On before unload: display busy cursor
		device.print(" onbeforeunload='busyCursor();'");
        // Uses the compound id, not the public id "body".
        device.print(" id='" + getCompoundId() + "'");

		device.println(">");
		
		renderChildren(orchidContext);

		device.println("</body>");
	}
}
