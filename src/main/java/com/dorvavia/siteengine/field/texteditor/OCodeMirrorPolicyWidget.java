/*
 * Edits a single text value in a browser code editor built over a plain text area. initSelf
 * creates the area, sized from the policy, then a script widget that turns that area, found by its
 * compound id, into the editor once the page is ready. initValueFromPolicy fills the area,
 * getValue reads the posted text back, and postDecode stores it in the policy only in edit mode.
 * In view mode the area is made non-editable and the editor opens read-only.
 */
package com.dorvavia.siteengine.field.texteditor;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.app.widget.OSingleValuePolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OTextArea;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OCodeMirrorPolicyWidget extends OSingleValuePolicyWidget implements Editor, Viewer, HasJSDependencies {
    private static final long serialVersionUID = -5635704273662703585L;
    
    private Logger logger = LogUtil.getLog(OCodeMirrorPolicyWidget.class);

    /**
     * Script widget holding the start-up code from initCodeMirror; created in initSelf and cleared
     * in releaseSelf.
     */
    private OJavaScript codeMirror;
    private OTextArea textArea;
	
	public void initSelf(OrchidContext oc) throws OrchidException {
		textArea = new OTextArea();

		// Pixel size comes from policy parameters, with 600 by 225 as fallback; width 800 gives
		// the style width:800px;height:225px;.
		int width = PolicyUtil.getParameterAsInt("width", 600, getPolicy());
		int height = PolicyUtil.getParameterAsInt("height", 225, getPolicy());
		
		textArea.setStyle("width:" + width + "px;height:" + height + "px;");
		
		// getChildWidget returns textArea, so the area must be created above before it is added
		// here.
		addAndInitChild(oc, getChildWidget());
		
		codeMirror = new OJavaScript();
		// The script finds the area by its compound id, so the area must exist before this line
		// runs.
		codeMirror.setScript( initCodeMirror(textArea.getCompoundId()) );
		addAndInitChild(oc, codeMirror);
	}
    
	/**
	 * Editor options come from the modeParameters policy parameter as a JavaScript object literal,
	 * with a CSS-mode default.
	 */
	private String initCodeMirror(String id){
		Map<String,Object> options = new HashMap<String,Object>();
		
		String DEFAULT_EDITOR_PARAMETERS = "{mode: \"css\", lineNumbers: true, tabMode: \"indent\"}";
		String editorParameters = PolicyUtil.getParameter("modeParameters", DEFAULT_EDITOR_PARAMETERS, getPolicy());
		
		String SCRIPT_DIR = "script/codemirror2/";
		
		options.put("path", SCRIPT_DIR);
		
		// mode 1: view mode, the editor is made read-only
		if(getContentSession().getMode() == 1) {
		    // Prepends readOnly: {mode: "css"} becomes {readOnly: true, mode: "css"}. The next
		    // step removes a trailing comma, so {} becomes {readOnly: true, } and then {readOnly:
		    // true}.
		    editorParameters = editorParameters.replaceAll("^\\{", "\\{readOnly: true, ");
		    editorParameters = editorParameters.replaceAll(",\\s*\\}$", "\\}");
		}

		// Runs on document ready and skips IE 8 where jQuery names browsers ($.browser, gone since
		// jQuery 1.9), and there the plain text area stays. The parameters
		// go in verbatim as a JavaScript object literal, and the editor is kept as
		// window.codemirror_<id>.
		return new StringBuilder()
                .append("$(function() {if(!($.browser && $.browser.msie  && parseInt($.browser.version) == 8)) {window.codemirror_")
		        .append(id).append(" = CodeMirrorWrapper.fromTextArea(document.getElementById(\"")
		        .append(id).append("\"), ")
		        .append(editorParameters)
		        .append(");")
		        .append("}")
		        .append("});")
		        .toString();
	}
	
	public String[] getJSScriptDependencies() {
		return new String[]{
			"script/codemirrorwrapper.js",
			"script/codemirror2/lib/codemirror.js",
			"script/codemirror2/mode/htmlmixed/htmlmixed.js",
			"script/codemirror2/mode/xml/xml.js",
			"script/codemirror2/mode/css/css.js",
			"script/codemirror2/mode/velocity/velocity.js",
			"script/codemirror2/mode/javascript/javascript.js"
		};
	}

    /**
     * A missing stored value shows as an empty area rather than failing.
     */
    public void initValueFromPolicy() throws CMException {
        String value = getSingleValued().getValue();
        if (value == null) {
            value = "";
        }
        textArea.setText(value);
    }

    /**
     * Writes the area first, then the script that converts it.
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
    	textArea.render(oc);
    	codeMirror.render(oc);
    }

    public String getValue() {
        return textArea.getText();
    }
    
    /**
     * Editability is set again on each update, so the area accepts input in every mode but view
     * mode.
     */
    public void updateSelf(OrchidContext oc) throws OrchidException {
        super.updateSelf(oc);
        
        textArea.setEditable(getContentSession().getMode() != 1);
    }
    
    /**
     * After release, initSelf must run again before the widget can render.
     */
    public void releaseSelf() {
        super.releaseSelf();

        textArea = null;
        codeMirror = null;
    }

	@Override
	public OWidget getChildWidget() {
		return textArea;
	}

	/**
	 * Runs after the request is decoded, so getValue returns the posted text.
	 */
	public void postDecode(OrchidContext oc) throws OrchidException {

        // A failed write is logged and thrown, so the request does not go on as if the value
        // were stored.
        try {
            // mode 2: edit mode, the text is stored in the policy
            if (getContentSession().getMode() == 2) {
                ((SingleValued) getPolicy()).setValue(getValue());
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to store value in policy", e);
            throw new OrchidException(e);
        }		
	}
}
