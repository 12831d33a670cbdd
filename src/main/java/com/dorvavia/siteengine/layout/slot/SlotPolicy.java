/*
 * Backs a layout slot with a policy whose "slotElements" child holds the element list, while an
 * "inheritSetting" child and a "defaultInheritSetting" parameter decide inheritance. Element
 * lookups swallow failures: isEmpty reports true and getElements returns null when the child is
 * missing or errors. Name and slot id are both the policy name, output always uses the "www"
 * template, and width comes from the "width" parameter.
 */
package com.dorvavia.siteengine.layout.slot;

import com.dorvavia.cm.app.policy.ContentListWrapperPolicy;
import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.impl.PolicyParameterReader;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.siteengine.preview.InteractivePreviewUtil;
import com.dorvavia.siteengine.standard.content.ContentBasePolicy;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Slot defined in a layout.
 */
public class SlotPolicy extends ContentBasePolicy  implements ModelTypeDescription, Slot
{
    private static Logger LOG = LogUtil.getLog(SlotPolicy.class);

    /**
     * Passed as the fallback for defaultInheritSetting, so an empty slot inherits unless
     * configured otherwise.
     */
    public static final boolean INHERIT_FALLBACK_DEFAULT = true;

    public static final String INHERIT_DEFAULT = "default";

    public static final String INHERIT_OFF = "off";

    public static final String INHERIT_ON = "on";

    public static final String INHERIT_DEFAULT_SETTING_PARAM = "defaultInheritSetting";

    PolicyParameterReader parameterReader = new PolicyParameterReader();

    /**
     * Check whenever the slot is empty or not.
     */
    @Override
    public boolean isEmpty()
    {
        ContentListWrapperPolicy slotElements = getSlotElementsPolicy();

        // A missing or unreadable slotElements child counts as empty, which also makes the slot
        // eligible for inheritance.
        if (slotElements == null)
            return true;

        try
        {
            return slotElements.isEmpty();
        }
        catch (CMException e)
        {
            LOG.log(Level.WARNING, "Failed to check if slot is empty for content "
                + getContentId().getContentIdString(), e);

            return true;
        }
    }

    @Override
    public ContentList getElements()
    {
        // Any exception, including one from a null element policy, is logged and turned into null,
        // so callers must handle a null list.
        try
        {
            return getSlotElementsPolicy().getContentList();
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Unable to get element list", e);

            return null;
        }
        
    }

    static class InheritProvider
    {
        /**
         * Only an empty slot can inherit. An inheritSetting of "on" or "off" then decides; any
         * other value, such as "default", or no select child falls back to defaultInheritSetting.
         * Example: an empty slot with select "default" and parameter false returns false.
         */
        public boolean isInherit(SlotPolicy slotPolicy, PolicyParameterReader parameterReader) throws CMException
        {
            boolean empty = slotPolicy.isEmpty();
            if (!empty) return false;

            boolean defaultSetting = parameterReader.getBooleanParameter(
                                                                     INHERIT_DEFAULT_SETTING_PARAM,
                                                                     INHERIT_FALLBACK_DEFAULT,
                                                                     slotPolicy);

            SelectPolicy select = (SelectPolicy) slotPolicy.getChildPolicy("inheritSetting");
            if (null != select)
            {
                String value = select.getValue();
                if (INHERIT_ON.equals(value))
                    return true;
                if (INHERIT_OFF.equals(value))
                    return false;
            }

           return defaultSetting;
        }
    }

    public boolean isInherit() throws CMException
    {
        // A new InheritProvider is built per call and reads this policy's parameterReader.
        return new InheritProvider().isInherit(this, this.parameterReader);
    }

    private ContentListWrapperPolicy getSlotElementsPolicy()
    {
        try
        {
            return (ContentListWrapperPolicy)getChildPolicy("slotElements");
        }
        catch (CMException e)
        {
            LOG.log(Level.WARNING, "Unable to get conten list policy",e);
            return null;
        }
    }
    
    @Override
    public OutputTemplate getOutputTemplate(String mode)
            throws CMException
    {
        // The requested mode is ignored, so every mode gets the "www" template.
        return super.getOutputTemplate("www");
    }

    @Override
    public String getName()
    {
        return getPolicyName();
    }
    
    @Override
    public String getSlotId() {
        // Same value as getName; both come from the policy name.
        return getPolicyName();
    }
    
    public InteractivePreviewUtil getSlotUtils()
    {
        return new InteractivePreviewUtil(this.getCMServer());
    }

    public int getWidth()
    {
        // Reads the "width" parameter, passing -1 as the fallback value.
        return this.parameterReader.getIntParameter("width", -1, this);
    }
}
