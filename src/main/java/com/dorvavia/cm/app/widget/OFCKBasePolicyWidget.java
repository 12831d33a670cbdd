package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.util.JsonUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * This is a base class for HTML editor policy widgets.<p>
 *
 * It covers configuration parameter processing for FCKEditor and CKeditor. 
 */
@PublicApi
public abstract class OFCKBasePolicyWidget 
	extends OSingleValuePolicyWidget
{
	private static final long serialVersionUID = -8547215967587379201L;

	protected final static String CLASS = OFCKBasePolicyWidget.class.getName();

	protected final static Logger logger = Logger.getLogger(CLASS);
	
	public static final int DEFAULT_WIDTH = 520;
	public static final int DEFAULT_HEIGHT = 256;
	public static final String PARAMETER_WIDTH = "width";
	public static final String PARAMETER_HEIGHT = "height";

	/** The names of parameters containing configuration properties for FCKEditor. Properties names must be separated by a , . */
	protected static final String PARAMETER_FCK_PARAM_NAMES = "fckParameters";
	
	/** The names of parameters containing configuration properties for CKEditor. Properties names must be separated by a , . */
	protected static final String PARAMETER_CK_PARAM_NAMES = "ckParameters";
	
	/** The parameters that will be applied to the editor. */
	protected Properties _configuration = new Properties();

	protected String _defaultValue;
	
	/**
	 * The configuration is filled in initSelf, not here.
	 */
	public OFCKBasePolicyWidget()
	{
	}
	
	/**
	 * Reads the default value and the editor configuration from the parameters
	 * listed in fckParameters (values quoted) and ckParameters (values not quoted).
	 */
	public void initSelf(OrchidContext oc) throws OrchidException
	{
		// The default value is localized through the message bundle before use.
		_defaultValue = LocaleUtil.format(getDefaultValue(), oc.getMessageBundle());
		
        // FCK values are quoted and CK values are not. CK is read second, so a key listed in both
        // ends up with the CK value.
        getCustomParameters(PARAMETER_FCK_PARAM_NAMES, true);
        getCustomParameters(PARAMETER_CK_PARAM_NAMES, false);
	}

    /**
     * Read parameters from policy and apply to editor.<br>
     * @param parameterName The parameter name containing a comma separated list of other parameter names
     * @param quoteValues Should values that are not numbers or booleans be quoted. 
     */
    private void getCustomParameters(String parameterName, boolean quoteValues) {
        // E.g. "a, b" with a="Toolbar" and b="300" stores a as 'Toolbar', escaped and
        // single-quoted, and b as 300. Names are trimmed, and names with no parameter are skipped.
        String pNamesString = PolicyUtil.getParameter(parameterName, "", getPolicy());
        String[] pNames = pNamesString.split(",");
        for (int p=0; p<pNames.length; ++p) {
            String key = pNames[p].trim();
            String value = PolicyUtil.getParameter(key, getPolicy());
            if (value != null) {
                if(quoteValues && shouldBeQuoted(value)) {
                    // Escaped value with start and end quotes. 
                    value = "'" + JsonUtil.escapeJson(value) + "'";
                }
                _configuration.put(key, value);
            }
        }    
    }

    
    /**
     * This method tries to determine whether a parameter value represents a boolean or Integer,
     * in which case we don't want to quote the value.
     * @param value Value where quotation is questioned
     * @return true if the value needs to be quoted because it is not a boolean or an integer
     */
    private boolean shouldBeQuoted(String value) {
        // The trim only affects the test; the stored value keeps its whitespace.
        value = value.trim();
        
        // Check for numeric:
        try {
            // Only int literals count: "1.5" or a number outside int range is quoted.
            Integer.parseInt(value);
            return false;
        } catch (NumberFormatException nfe) {
            // Not numeric 
        }
        
        // Check for boolean:
        if ("false".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
            return false;
        }
        
        // Assume that it is literal string content
        return true;
    }

    /**
	 * Returns all properties for the editor.
	 * @return configuration
	 */
	public Properties getConfiguration()
	{
		// This is the widget's own Properties instance, so changes made by callers affect the
		// widget.
		return _configuration;
	}

    
    /**
     * Gets the data as a single string from the policy. 
     */
    public String getPolicyValue() throws CMException
    {
        String value = getSingleValued().getValue();
        
        // Falls back to the localized default when nothing is stored.
        return (value != null) ? value : _defaultValue;
    }
}
