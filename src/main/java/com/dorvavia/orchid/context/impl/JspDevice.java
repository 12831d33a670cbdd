package com.dorvavia.orchid.context.impl;

import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Writes to the JspWriter of the page it was initialized with. Every method needs init first,
 * because out and pageContext start null.
 */
final class JspDevice extends DeviceBase implements Device {
    protected static String CLASS = JspDevice.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    private JspWriter out;
    private PageContext pageContext;

    public JspDevice() {
    }

    /**
     * The parent init runs first, so the context parameters are set up before the page writer is
     * taken.
     */
    void init(OrchidContext oc, PageContext pageContext) {
        super.init(oc, pageContext.getRequest());
        
        this.out = pageContext.getOut();
        this.pageContext = pageContext;
    }

    /**
     * Should be called before making the device available to render the next time
     */
    public void release() {
        // Clears both the base and the page references so the next page supplies its own writer.
        super.release();
        
        this.out = null;
        this.pageContext = null;
    }

	/**
	 * Prints a string on the Device.
	 *
	 * @param s String to print
	 * @return The device itself
	 */
    public Device print(String s) throws IOException{
        // Null strings are skipped rather than written as "null".
        if(s != null){
            this.out.print(s);            
        }
        return this;
    }

	/**
	 * Prints a string with newline on the Device.
	 *
	 * @param s String to print
	 * @return The device itself
	 */
    public Device println(String s) throws IOException{
    	if(s != null){
			this.out.println(s);
    	}
        return this;
    }

	/**
	 * flush is not declared on Device, so callers can reach it only through a JspDevice reference.
	 */
	public void flush() throws java.io.IOException {
		out.flush();
	}

	public void include(String jsp) throws ServletException, java.io.IOException{
		pageContext.include(jsp);
	}


	/**
	 * Returns the ServletContext of the device.
	 *
	 * @return The ServletContext of the device.
	 */
    public ServletContext getServletContext() {
        return pageContext.getServletContext();
    }

	/**
	 * Returns the ServletRequest of the device.
	 *
	 * @return The ServletRequest of the device.
	 */
    public ServletRequest getRequest() {
        return pageContext.getRequest();
    }

	/**
	 * Returns the ServletResponse of the device.
	 *
	 * @return The ServletResponse of the device.
	 */
    public ServletResponse getResponse() {
        return pageContext.getResponse();
    }

}
