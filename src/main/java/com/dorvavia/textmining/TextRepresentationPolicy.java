package com.dorvavia.textmining;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A content policy whose text form, which the text-mining suggestions annotate, is the values of its
 * single valued fields (e.g. title and body) in the order of its input template, one a line.
 */
public class TextRepresentationPolicy extends ContentPolicy implements TextRepresentation {
    private static final Logger LOG = LogUtil.getLog();

    public String getTextRepresentation() {
        StringBuilder text = new StringBuilder();
        try {
            for (Object name : getChildPolicyNames()) {
                Policy child = getChildPolicy((String) name);
                if (child instanceof SingleValued && ((SingleValued) child).getValue() != null) {
                    text.append(((SingleValued) child).getValue()).append('\n');
                }
            }
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Couldn't read the text of " + getContentId(), e);
        }
        return text.toString();
    }
}
