package com.dorvavia.siteengine.standard.content;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelTypeDescription;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base policy of the site engine's standard content types.
 */
public class ContentBasePolicy extends ContentPolicy
    implements ContentBaseModelTypeDescription, ModelTypeDescription
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * The value of the named single-valued child field; empty when the field is missing, has no
     * value or cannot be read.
     */
    public String getChildValue(String name)
    {
        try {
            Policy child = getChildPolicy(name);

            if (child instanceof SingleValued) {
                String value = ((SingleValued) child).getValue();

                if (value != null) {
                    return value;
                }
            }
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Unable to read field " + name + " in " + getContentId(), e);
        }

        return "";
    }
}
