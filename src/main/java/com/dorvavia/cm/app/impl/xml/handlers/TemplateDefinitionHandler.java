/*
 * Entry point for a template XML document. handle accepts only a template-definition root,
 * optionally passes credentials to the shared validator, and fills a new TemplateDefinitionModel
 * from the root's children. Output-template children go through one OutputTemplateHandler and
 * input-template children through one InputTemplateHandler, both built in the constructor around
 * the same validator, and their models are appended in document order; any other child goes to
 * TemplateXMLParser.invalidNode. The TAG_ constants are the element names the other handlers match
 * against.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.app.impl.xml.TemplateXMLParser;
import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;
import com.dorvavia.cm.templatemodel.impl.InputTemplateBase;
import com.dorvavia.cm.templatemodel.impl.OutputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.TemplateDefinitionModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class TemplateDefinitionHandler {
	/**
	 * Element names shared across this package; for example OutputTemplatesHandler matches TAG_ID,
	 * and WidgetClassHandlerBase matches TAG_EDITOR, TAG_VIEWER and TAG_LAYOUT_CLASS.
	 */
	public static final String TAG_TEMPLATE_DEFINITION = "template-definition";

	public static final String TAG_INPUT_TEMPLATE = "input-template";

	public static final String TAG_OUTPUT_TEMPLATE = "output-template";

	public static final String TAG_OUTPUT_TEMPLATES = "output-templates";    
	
	public static final String TAG_EDITOR = "editor";

	public static final String TAG_VIEWER = "viewer";

	public static final String TAG_POLICY = "policy";

	public static final String TAG_FIELD = "field";

	public static final String TAG_LAYOUT = "layout";

	public static final String TAG_LAYOUT_CLASS = "layoutClass";

	public static final String TAG_CONTENT_LIST_WRAPPER = "content-list-wrapper";

	public static final String TAG_PARAM = "param";

	public static final String TAG_PARAM_LIST = "param-list";

	public static final String TAG_ID_PARAM = "idparam";

    public static final String TAG_ID_PARAM_LIST = "idparam-list";
    
	public static final String TAG_ID = "id";
	
    public static final String TAG_TYPE = "type";
	
	public static final String TAG_HELP = "help";
	
	public static final String TAG_CONTENT_LIST = "content-list";
	
	public static final String TAG_CONTENT_XML = "content-xml";
	
	public static final String TAG_LIST_ENTRY = "list-entry";
	
    protected static final String CLASS = TemplateDefinitionHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
	
	/**
	 * One validator is shared by this handler and both sub-handlers, so a user set through setUser
	 * is set on the same object the sub-handlers hold.
	 */
	protected TemplateXMLValidator validator;
	protected OutputTemplateHandler outputTemplateHandler;
	protected InputTemplateHandler inputTemplateHandler;
	
	public TemplateDefinitionHandler(TemplateXMLValidator validator) {
	    this.validator = validator;
	    this.outputTemplateHandler = new OutputTemplateHandler(validator);
	    this.inputTemplateHandler = new InputTemplateHandler(validator);
	}
	
	public TemplateDefinitionModel handle(Element root) throws Exception {
	    logger.entering(CLASS,  "handle", new Object[] { root });
	    
	    TemplateDefinitionModel tde = null;
	    
    	try {
	    	if (!TemplateXMLParser.checkElement(TAG_TEMPLATE_DEFINITION, root)) {
	    		throw new SyntaxErrorException("Node " + root.getNodeName() + " (" + root.toString() + ")"
	    				+ " is not valid in the root of a template xml document");
	        }
	    	          
            String username = root.getAttribute("username");
            
            // getAttribute yields an empty string when username is absent, so credentials are set
            // only for a non-empty username; the password is passed as read, which is empty if
            // that attribute is absent.
            if (username.length() > 0) {
                validator.setUser(username, root.getAttribute("password"));
            }
	    	
	    	// The model is created only after the root and credentials were processed; the
	    	// children fill it in place.
	    	tde = new TemplateDefinitionModel();
	    	handleChildren(root, tde);
	    	return tde;
	    } finally {
	        logger.exiting(CLASS, "handle");
	    }
	}
	
	/**
	 * Walks the direct children of the root and appends each produced model to tde; a null model
	 * from a sub-handler is skipped rather than added.
	 */
	@SuppressWarnings("unchecked")
	void handleChildren(Element parent, final TemplateDefinitionModel tde)
            throws Exception {		
		XMLDOMUtil.iterateOverChildren(parent, new ElementLambda() {
		    public void performOnElement(Element child) throws Exception {
		        if (TemplateXMLParser.checkElement(TAG_OUTPUT_TEMPLATE, child)) {
		            OutputTemplateModel ote = outputTemplateHandler.handle(child);
	
		            if (ote != null) {
		                tde.getOutputTemplates().add(ote);
	                }
		        } else if (TemplateXMLParser.checkElement(TAG_INPUT_TEMPLATE, child)) {
		            InputTemplateHandler handler = new InputTemplateHandler(validator);
		            handler.handle(child);

		            InputTemplateBase ite = inputTemplateHandler.handle(child);
		            
		            if (ite != null) {
		                tde.getInputTemplates().add(ite);
		            }
		        } else {
		            TemplateXMLParser.invalidNode(CLASS, child);
		        }
		    }
		});
	}
}
