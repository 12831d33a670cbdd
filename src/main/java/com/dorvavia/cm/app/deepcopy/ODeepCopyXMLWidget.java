/*
 * Builds a form that exports this widget's content by opening an export servlet URL in a new
 * browser window. initSelf reads the filter class and tree size parameters and prefills the parent
 * field. It also registers a submit listener that only assembles the export URL into exportURL.
 * The next localRender writes a script that opens that URL and clears the field, so each submit
 * opens the window once. Nothing is stored.
 */
package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.deepcopy.filter.DefaultExportFilter;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.ORadioGroup;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ODeepCopyXMLWidget extends OFieldPolicyWidget implements Editor, Viewer {
	private static final long serialVersionUID = 3433127156631052167L;
    
	private final static Logger LOG = LogUtil.getLog();
	
	/**
	 * Path of the export servlet relative to the server root; the query string is appended to it.
	 */
	private final static String EXPORT_SERVLET_PATH = "/dorvavia/export";

    private OCheckbox includeSiteContentCheckbox  = null;
    private ORadioGroup exportFormatChooser  = null;
    private OTextInput rootSecurityParentIdInput  = null;
    private OTextInput externalIdPrefixInput = null;
    private OSubmitButton deepCopyButton = null;

    private WidgetEventListener deepCopyEventListener = null;
    
    /**
     * Set by the submit listener and consumed by the next localRender; null means no window is
     * opened.
     */
    private String exportURL = null;
    private String filterClassName = null;
    /**
     * Default only; initSelf overwrites it from the maxCopyTreeSize parameter, whose own default
     * is also 1024.
     */
    private int maxCopyTreeSize = 1024;
    
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        filterClassName = PolicyUtil.getParameter("filterClassName", DefaultExportFilter.class.getName(), getPolicy());
        maxCopyTreeSize = PolicyUtil.getParameterAsInt("maxCopyTreeSize", 1024, getPolicy());
        
        includeSiteContentCheckbox = new OCheckbox();
        includeSiteContentCheckbox.setChecked(false);
        addAndInitChild(oc, includeSiteContentCheckbox);
        
        rootSecurityParentIdInput = new OTextInput();
        // Prefilled with the security parent's external id or id string, or empty when there is
        // none.
        rootSecurityParentIdInput.setText(getParentContentIdentifier());
        addAndInitChild(oc, rootSecurityParentIdInput);

        externalIdPrefixInput = new OTextInput();
        addAndInitChild(oc, externalIdPrefixInput);

        exportFormatChooser = new ORadioGroup();
        addAndInitChild(oc, exportFormatChooser);
        // Offers jar and xml, with jar preselected; only jar adds a flag to the export URL.
        exportFormatChooser.addOption(LocaleUtil.format("cm.label.DeepcopyXMLFileFormat.jar", oc.getMessageBundle()), "jar", oc);
        exportFormatChooser.addOption(LocaleUtil.format("cm.label.DeepcopyXMLFileFormat.xml", oc.getMessageBundle()), "xml", oc);
        exportFormatChooser.setChecked("jar");
        
        deepCopyButton = new OSubmitButton();
        deepCopyButton.setLabel(LocaleUtil.format("cm.label.DeepcopyXMLButton", oc.getMessageBundle()));
        addAndInitChild(oc, deepCopyButton);

        deepCopyEventListener = new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
            	ContentId contentId = getPolicy().getContentId().getContentId();
            	String parentId =  rootSecurityParentIdInput.getText();
            	String externalIdPrefix = externalIdPrefixInput.getText();
            	
            	String encodedFilterClassName;
            	
            	try
            	{
            		// The free-text fields and the filter class name are URL-encoded so characters
            		// such as "&" or "=" cannot break the query string; the content id, checkbox
            		// state and tree size are appended unencoded.
            		parentId = URLEncoder.encode(parentId, "UTF-8");
            		externalIdPrefix = URLEncoder.encode(externalIdPrefix, "UTF-8");
            		encodedFilterClassName = URLEncoder.encode(filterClassName, "UTF-8");
            	}
            	catch (UnsupportedEncodingException canNotHappen)
            	{
            		parentId = URLEncoder.encode(parentId);//pass OS default encoding
            		externalIdPrefix = URLEncoder.encode(externalIdPrefix);//pass OS default encoding
            		encodedFilterClassName = URLEncoder.encode(filterClassName);//pass OS default encoding
            	}
            	
            	// For example, parentId "site root" with the xml format gives
            	// "&parentId=site+root" and no exportToJar parameter, while jar adds
            	// "&exportToJar=true" at the end.
            	exportURL = EXPORT_SERVLET_PATH
            		+ "?contentid=" + contentId.getContentIdString()
                	+"&parentId=" + parentId
            		+"&externalIdPrefix="+externalIdPrefix
                	+"&includeContent=" + includeSiteContentCheckbox.isChecked()
                	+"&maxCopyTreeSize=" + maxCopyTreeSize
                	+"&filterClassName=" + encodedFilterClassName
                	+("jar".equals(exportFormatChooser.getCheckedValue()) ? "&exportToJar=true" : "")
                	;
            }
        };

        deepCopyButton.addSubmitListener(deepCopyEventListener);
        
        // Clears any URL so the window is not opened on the first render.
        exportURL = null;
    }

    /**
     * Prefers the security parent's external id and otherwise uses its unversioned id string. It
     * returns an empty string when there is no security parent or when a lookup throws, which is
     * logged at FINE.
     */
    protected String getParentContentIdentifier() {
        try {
        	
            ContentId securityParentId = getPolicy().getContent().getSecurityParentId();
            if (securityParentId == null) {
                return "";
            }

            ContentRead content = getPolicy().getCMServer().getContent(securityParentId);

            ExternalContentId externalContentId = content.getExternalId();
            if (externalContentId != null) {
                return externalContentId.getExternalId();
            }

            return securityParentId.getContentId().getContentIdString();
        } catch (CMException e) {
            LOG.log(Level.FINE, "Failed to initialize rootSecurityParentIdInput", e);
            return "";
        }
    }

    /**
     * Nothing is persisted; submitting only builds the export URL.
     */
    public void storeSelf() throws CMException {

    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device dc = oc.getDevice();
        
        // The script runs only on the render right after a submit; clearing the field below keeps
        // later renders from reopening the window. The window name "xml" means each export reuses
        // the same named window.
        if (exportURL != null) {
            dc.println("<script type=\"text/javascript\" defer=\"defer\">");
            dc.println("/* <![CDATA[ */");
            dc.println("window.open(\"" + exportURL + "\", \"xml\").focus();");
            dc.println("/* ]]> */");
            dc.println("</script>");

            exportURL = null;
        }
        
        // Renders the header, format choice, parent id input and external id prefix input, each in
        // its own fieldset, followed by the button.
        dc.println("<fieldset class='field' >");
        dc.println("<h2>");
        dc.printLocalized("cm.label.DeepcopyXMLHeader");
        dc.println("</h2>");
        dc.println("</fieldset>");
        dc.println("<fieldset class='field' >");
        dc.println("<h2>");
        dc.printLocalized("cm.label.DeepcopyXMLFileFormat");
        dc.println("</h2>");
        exportFormatChooser.render(oc);
        dc.println("</fieldset>");
       

        dc.println("<fieldset class='field' >");
        dc.println("<h2>");
        dc.printLocalized("cm.label.DeepcopyXMLRootSecurityParentId");
        dc.println("</h2>");
        rootSecurityParentIdInput.render(oc);
        dc.println("</fieldset>");

        dc.println("<fieldset class='field' >");
        dc.println("<h2>");
        dc.printLocalized("cm.label.DeepcopyXMLExternalIdPrefix");
        dc.println("</h2>");
        externalIdPrefixInput.render(oc);
        dc.println("</fieldset>");
        
        deepCopyButton.render(oc);
     }
}
