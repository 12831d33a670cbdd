/*
 * Holds the small page and widget classes the lifecycle builds for special responses: pages whose
 * only content is a script that redirects, opens a window or moves to the top frame, a widget that
 * renders a localized error block, and a top-level frameset page. Each page calls initTemplate in
 * initSelf and supplies its body through createPageContent. The setters must be called before that
 * content is built, since the values are read only when the script text is assembled.
 */
package com.dorvavia.orchid.lifecycle.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.impl.OFrameSetJSInitWidget;
import com.dorvavia.orchid.session.impl.FrameSetDefinition;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.impl.OFramePage;
import com.dorvavia.orchid.widget.impl.OFrameSet;
import com.dorvavia.orchid.widget.impl.OTemplateFormPage;
import com.dorvavia.orchid.widget.impl.OTemplateFrameSetPage;

import java.io.IOException;

/**
 * This class keeps the widgets used by the lifecycle phases. 
 * It only contains inner classes
 */
public class PhaseWidgets {

	/**
	 * A transit page that redirects a user to another page using Javascript 
	 */
	public static class OTransitPage extends OFramePage {
        
        /**
         * Null until setWindowId is called; it is put unescaped into both the owid query parameter
         * and the goWindow call.
         */
        private String windowId = null;
	    
		public OTransitPage() { 
		} 
		
	    public void setWindowId(String windowId) {
            this.windowId = windowId;
        }
	    
	    public void initSelf(OrchidContext orchidContext) throws OrchidException {
	        initTemplate(orchidContext);
	    }
	    
	    protected OWidget createPageContent(OrchidContext oc) {
	        
            // For a handler URL of /app/orchid and window id w1 this yields /app/orchid?owid=w1,
            // and the script becomes goWindow('w1', '/app/orchid?owid=w1');.
            String newWindowURL =
                oc.getPathHandler().getRequestHandlerURL() +
                '?' +
                "owid" +
                '=' +
                windowId;
	        
	        OJavaScript javaScript = new OJavaScript();
	        javaScript.setScript("goWindow('" + windowId +
                    "', '" + newWindowURL + "');");	        
	        
	        return javaScript;
	    }
	}

	public static class ONewWindow extends OFramePage {
        
        /**
         * Must be set before createPageContent runs, which dereferences it for the window id.
         */
        private WindowStateImpl windowState = null;
        /**
         * Defaults to false and is printed as the literal true or false third argument of
         * newWindow.
         */
        private boolean openInFrame;
        
        public ONewWindow() { 
        } 
        
        public void setWindowState(WindowStateImpl windowState) {
            this.windowState = windowState;
        }
        
        public void initSelf(OrchidContext orchidContext) throws OrchidException {
            initTemplate(orchidContext);
        }
        
        protected OWidget createPageContent(OrchidContext oc) {
            
            String thisURL =
                oc.getPathHandler().getRequestHandlerURL() +
                '?' +
                "owid" +
                '=' +
                windowState.getWindowId();
            
            OJavaScript javaScript = new OJavaScript();
            javaScript.setScript("newWindow('" + windowState.getWindowId() +
                    "', '" + thisURL + "', " + openInFrame + ");"
                    );
            
            return javaScript;
        }

        public void setOpenInFrame(boolean openInFrame) {
            this.openInFrame = openInFrame;
        }
    }
    
    /**
     * A widget used in the render phase to output a
     * friendly error message when an Exception has occurred.
     */
    public static class ORenderException extends OWidgetBase {
        
        private Exception exception = null;
        
        /**
         * @param exception the exception to output
         */
        public ORenderException(Exception exception) {
            this.exception = exception;
        }
        
        /**
         * The stack trace is not sent to the client; the caller (OWidgetBase.render) logs it.
         * The visible part shows only an error icon and a localized message.
         */
        public void render(OrchidContext oc) throws OrchidException, IOException {
            Device device = oc.getDevice();
                                    
            device.println("<div class='exception'>");

            // The alt attribute is opened here, filled by printLocalized and closed by the next
            // println, so the localized text lands inside the quotes.
            device.print("<img src='" + oc.getPathHandler().getImageDirPath() + "/icons/error.png' alt='");
            device.printLocalized("cm.msg.Error");
            device.println("' />");

            device.printLocalized("cm.msg.TechnicalError");
            device.println("</div>");
        }
    }   
        
    public static class OTopURLPage extends OTemplateFormPage {
        
        private String topURL = null;
        private String alertMessage = null;
        
        public OTopURLPage() {
        }
        
        public void setTopURL(String topURL) {
            this.topURL = topURL;
        }
        
        public void setAlertMessage(String message){
            this.alertMessage = message;
        }
        
        @Override
        public void initSelf(OrchidContext orchidContext)
                throws OrchidException {
            initTemplate(orchidContext);
        }
        
        public OWidget createPageContent(OrchidContext oc) throws OrchidException {
            OJavaScript javaScript = new OJavaScript();
            // The alert line is added before makeTop, so it runs first; both the message and the
            // URL are inserted without escaping.
            if(alertMessage != null){
                javaScript.addScript("alert('" + alertMessage + "');");
            }
            javaScript.addScript("makeTop('" + topURL + "');");

			// The script is wrapped in an anonymous OWidgetBase so it is added and initialized as
			// a child with the context rather than returned bare.
			OWidget panel = new OWidgetBase(){};
			panel.addAndInitChild(oc, javaScript);
            return panel;
        }
    }
    
    public static class OTopFrameSet extends OTemplateFrameSetPage {

        private WindowStateImpl _windowState = null;
        /**
         * Set only in initSelf; postInit reads it, so initSelf must run first or getInitScript
         * would be called on null.
         */
        private OFrameSetJSInitWidget _jsInitWidget;
        private final FrameSetDefinition _frameSetDefinition;
        
        public OTopFrameSet(FrameSetDefinition frameSetDefinition) {
            _frameSetDefinition = frameSetDefinition;
        }
        
        public void setWindowState(WindowStateImpl windowState) {
            _windowState = windowState;
        }
        
        @Override
        public void initSelf(OrchidContext orchidContext) throws OrchidException {
            initTemplate(orchidContext);
            
            // Add JS Init widget
            _jsInitWidget = new OFrameSetJSInitWidget();
            addAndInitChild(orchidContext, _jsInitWidget);
        }
        
        @Override
        public void postInit(OrchidContext oc) throws OrchidException {
            // The init widget's script is copied into the page head here rather than rendered in
            // the body, matching its role as a header-only widget.
            OJavaScript initJSScript = new OJavaScript();
            initJSScript.setScript(_jsInitWidget.getInitScript());
            WidgetUtil.addHeadJavaScript(oc, initJSScript, true);
        }

        
        @Override
        protected OFrameSet createFrameSet(OrchidContext orchidContext)
        throws OrchidException {
            String orchidPageUrl = 
                orchidContext.getPathHandler().getRequestHandlerURL();
            
            // The frameset markup comes from the definition, given the request handler URL and the
            // window state; that state is still null if setWindowState was never called.
            return new OFrameSet(_frameSetDefinition.getFramesetHtml(orchidPageUrl, _windowState));
        }
    }
    
}
