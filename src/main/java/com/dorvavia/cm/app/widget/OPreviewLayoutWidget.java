package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.LayoutDefinition;
import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.app.util.PreviewURLBuilder;
import com.dorvavia.cm.app.util.impl.DefaultPreviewURLBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.gui.orchid.session.impl.DorvaviaOrchidFinder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.SubmitEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OIFrame;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@PublicApi
public class OPreviewLayoutWidget extends OLayoutFieldWidget{


	public static final String PARAMETER_WIDTH = "width";
    public static final String PARAMETER_HEIGHT = "height";
    public static final String PARAMETER_URLBUILDER_CLASS = "urlBuilderClass";
    public static final String PARAMETER_BUTTON_LABEL = "buttonLabel";
    public static final String PARAMETER_MODES = "modes";
        
    public static final int DEFAULT_WIDTH = 256;
    public static final int DEFAULT_HEIGHT = 512;
    
    private OIFrame _previewFrame = new OIFrame();
    private OSubmitButton _previewButton = new OSubmitButton();
    private OSelect _previewModes = null;
    private String _previewUrl;
    /**
     * Starts as true so the first preview render stores the widgets. After that it is true only
     * when the last submit came from the preview button.
     */
    private boolean _storeWidgetData = true;
    
    public void initSelf(OrchidContext oc)
            throws OrchidException
    {
    	Policy policy = getPolicy();
    	LayoutDefinition ld = getLayoutDefinition();
        
    	// get and set the preview button label
    	String buttonLabel = LocaleUtil.format(LayoutUtil.getLayoutParameter(PARAMETER_BUTTON_LABEL,  
    			"cm.action.Preview", ld, policy), oc.getMessageBundle());
    	_previewButton.setLabel(buttonLabel);

    	_previewButton.addSubmitListener(new PreviewButtonListener());

    	// setup preview modes (comma separated label:value pairs)
    	String modes = LayoutUtil.getLayoutParameter(PARAMETER_MODES, "", ld, policy);
    	// Entries look like "label:value", for example "cm.Live:live,draft". A single "draft" uses
    	// "draft" as both label and value, and anything after a second colon is ignored. An empty
    	// entry has an empty value and is dropped, so the default "" yields no mode select.
    	String[] modeStrings = modes.split(",");
    	if( modeStrings.length>0 ) {
    		List optionLabels = new ArrayList();
    		List optionValues = new ArrayList();
    		for(int m=0; m<modeStrings.length; m++) {
    			String[] labelValue = modeStrings[m].split(":");
    			if( labelValue.length>0 ) {
    				String label = labelValue[0];
    				// The value is taken before the label is localized, so a bare entry's value is
    				// the raw label key.
    				String value = labelValue.length==1 ? label : labelValue[1];
   					label = LocaleUtil.format(label,  oc.getMessageBundle());
    				if( label.length()>0 && value.length()>0 ) {
    					optionLabels.add(label);
    					optionValues.add(value);
    				}
    			}
    		}
    		
    		// if we have modes options (pairs of labels:values)...
    		if( optionValues.size()>0 ) {
    			String[] la = (String[]) optionLabels.toArray(new String[0]);
    			String[] va = (String[]) optionValues.toArray(new String[0]);		    		
				
	    		_previewModes = new OSelect();
	    		_previewModes.setOptions(la, va);
	    		_previewModes.setMultiValued(false);
	    		
	    		addChild(_previewModes);
    		} 
    		
    	}
    	
    	// setup preview frame size
    	int width = LayoutUtil.getLayoutParameterAsInt(PARAMETER_WIDTH, DEFAULT_WIDTH, ld, policy);
    	int height = LayoutUtil.getLayoutParameterAsInt(PARAMETER_HEIGHT, DEFAULT_HEIGHT, ld, policy);
    		
    	// Defaults are 256 wide and 512 high when the layout gives no size.
    	_previewFrame.setWidth(width, false);
    	_previewFrame.setHeight(height, false);
    	_previewFrame.setFrameBorder(false);

    	addChild(_previewFrame);
    	addChild(_previewButton);
    }

    public void localRender(OrchidContext oc) 
            throws OrchidException, IOException
    {
        
        // Storing and flushing the cache first makes the preview show unsaved edits. The flag is
        // reset afterwards so later renders skip this until the preview button is pressed again.
        if (_storeWidgetData && getContentSession().getMode() == 2) {
            // Store all widgets and flush the content cache before rendering the preview.
            try {
                getContentSession().getTopWidget().store();
                getPolicy().getContent().flushCache();
                
                _storeWidgetData = false;
            }
            catch (CMException cme) {
                throw new OrchidException("Error while previewing", "cm.msg.ErrorWhilePreviewing", cme);
            }
        }
        if( _previewModes != null ) {
    		_previewModes.render(oc);
        }
    	_previewButton.render(oc);
    	oc.getDevice().print("<br/>"); // newline
    	
    	// build the preview url
    	PreviewURLBuilder urlBuilder = getPreviewPathBuilder(oc, getLayoutDefinition(), getPolicy());
    	
    	// get the base preview URL from the finder
    	DorvaviaOrchidFinder pof = DorvaviaOrchidFinder.getFinder(oc);
    	String dispatcherUrl = pof.getPreviewDispatcherURL();
    	
        // compute url (from url builder and base url)
    	String previewUrl = urlBuilder.getPreviewURL(dispatcherUrl);
    	if( previewUrl == null ) {
    		previewUrl = "#"; // fall back to an anchor when no url could be built
    	}
		
    	// if we have modes
    	if( _previewModes != null ) {
    		
    		// add the mode parameter
    		char separator = previewUrl.indexOf('?')==-1 ? '?' : '&';
			String modeSelection = _previewModes.getSelectedValue();
			if( modeSelection!=null ) {
    			previewUrl += separator + "mode=" + modeSelection;
    		}
    	}
    	
    	// set the url on the preview frame
    	_previewFrame.setSrc(previewUrl);
    	
    	// show preview frame
    	_previewFrame.render(oc);      
    }
    
    
    /**
     * Obtains the PreviewURLBuilder used to generate the preview url for the given policy. If layout
     * parameter "urlBuilderClass" is present that class is instantiated, otherwise the policy itself is
     * used if it is a PreviewURLBuilder, else a default builder for the policy's content id.
     * @param oc the orchid context
     * @param ld the layout definition
     * @param policy the policy to preview
     * @return the preview url builder
     */
    public static PreviewURLBuilder getPreviewPathBuilder( OrchidContext oc, 
			                                               LayoutDefinition ld,
			                                               Policy policy) 
			 throws OrchidException
	{
		// get the URL Path builder
		try {
			// Precedence: the layout's urlBuilderClass first, then the policy itself if it is a
			// PreviewURLBuilder, then a default builder for the content id.
			String urlBuilderClassString = LayoutUtil.getLayoutParameter(PARAMETER_URLBUILDER_CLASS, ld, policy);
			
			// The class needs a public no-argument constructor. Any failure, including the class
			// not being a PreviewURLBuilder, becomes an OrchidException and no fallback is tried.
			if( urlBuilderClassString != null ) {
				
				// try to instanciate the url builder class
				return (PreviewURLBuilder) Class.forName(urlBuilderClassString).newInstance();
			}
		} 
		catch (Exception e) {    			
			// always fail if we cannot create the desired path builder
			throw new OrchidException("Unable to instanciate url builder", e);
		}
		
		// if written into the policy itself, use that
		if( policy instanceof PreviewURLBuilder ) {
			return (PreviewURLBuilder)policy;
		}
		
		// use built-in default
		DefaultPreviewURLBuilder urlBuilder = new DefaultPreviewURLBuilder(policy.getContentId());
		return urlBuilder;
    }
	    
	// store widget data before the next preview only when the preview button was pushed
	protected class PreviewButtonListener implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent oe) 
                throws OrchidException
        {
            if (oe instanceof SubmitEvent) {
                OWidget oWidget = oe.getWidget();
                // Any other submit widget sets the flag to false, so only the preview button
                // causes the next render to store widget data.
                _storeWidgetData = (oWidget == _previewButton);
            }
        }
	}
	
	
}
