package com.dorvavia.siteengine.layout;

import com.dorvavia.cm.app.orchid.widget.impl.Localizer;
import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.orchid.context.OrchidContext;

/**
 * Provides options for inherit select set dynamically from the default value for the display
 * setting given by the default inherit setting parameter. 
 * 
 *
 */
public class InheritSelectOptionsProvider implements OptionsProvider{
	public static final String LOCALIZATION_KEY_DEFAULT = "cm.template.p.siteengine.layout.Slot.InheritSetting.Default";
	public static final String LOCALIZATION_KEY_ON = "cm.template.p.siteengine.layout.Slot.InheritSetting.On";
	public static final String LOCALIZATION_KEY_OFF = "cm.template.p.siteengine.layout.Slot.InheritSetting.Off";
	
	Object []options = null;
	String [] labels = null;
	Object [] values = null;
		
	private OrchidContext oc = null;
	private SelectPolicy policy = null;
	private Localizer localizer = null;
	private String defaultValue = null;
	
	/**
	 * @param policy			the SelectPolicy instance that will provide the getOptions() method
	 * @param oc				current OrchidContext, used for the localization of the labels
	 * @param defaultValue		the default inherit value to show for this widget
	 * @param localizer			localization helper, used with the provided OrchidContext to localize the labels
	 */
	public InheritSelectOptionsProvider(SelectPolicy policy, OrchidContext oc, String defaultValue, Localizer localizer) {
		this.policy = policy;
		this.oc = oc;
		this.defaultValue = defaultValue;
		this.localizer = localizer;
	}
	
	/**
	 * getOptions is expected to return a pair: index 0 holds the labels as a String[] and index 1
	 * the values. labels is the array held in options[0] itself.
	 */
	void initialize (){
		options = policy.getOptions();
		labels = (String[])options[0];
		values = (Object[])options[1];
	}
	
	void renameAndLocalizeLabels () {
		initialize();
		// Every label is localized, then the first is replaced by the default label. This needs at
		// least one label, or index 0 throws.
		for (int i =0; i < labels.length; i++){
			labels[i] =localizer.localize(oc, labels[i]);
		}
		labels [0] = getLocalizedDefaultLabel();
	}
	
	/**
	 * Provides the localized & renamed version of the first label. 
	 * Example: 
	 * 		if the default value config is false
	 * 		the returned value would be the localized "Default (Off)"
	 * 
	 * @return the custom label for the default value, localized depending on the provided OrchidContext
	 */
	String getLocalizedDefaultLabel () {
		// With "false" the result is the localized default text followed by " (" + localized off +
		// ")". Any value other than "true" or "false", null included, leaves empty parentheses.
		if (options == null) initialize ();
		
		String defaultInheritValue = defaultValue;
			    	   
		StringBuffer sb = new StringBuffer();
	   	sb.append(localizer.localize(oc, LOCALIZATION_KEY_DEFAULT) + " (");
	   	if ("true".equals(defaultInheritValue)){
	   		sb.append(localizer.localize(oc, LOCALIZATION_KEY_ON));
	   	}
	   	else if ("false".equals(defaultInheritValue)){
	   		sb.append(localizer.localize(oc, LOCALIZATION_KEY_OFF));
	   	}
	   	sb.append(")");
	   	
	   	return sb.toString();
	}

	public String[] getLabels() {
    	// The first call to either getter localizes once. options is then set, so later calls
    	// return the same arrays.
    	if (options == null)
    		renameAndLocalizeLabels();
        return labels;
    }
	
    public Object[] getValues() {
    	 if (options == null)
     		renameAndLocalizeLabels();
    	 
        return values;
    }
}
