package com.dorvavia.siteengine.selector;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.policy.FieldSelector;
import com.dorvavia.cm.app.widget.OFieldSelectorEntryWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.DorvaviaApplication;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry widget whose field name is a content id string. Its label is the name of that content.
 */
public class OFieldSelectorContentEntryWidget extends OWidgetBase
        implements OFieldSelectorEntryWidget {

    private FieldSelector fieldSelector;
    private String fieldName;
    private Logger logger = LogUtil.getLog(OFieldSelectorLocalEntryWidget.class);

    public OFieldSelectorContentEntryWidget() {
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setTemplateSelector(FieldSelector fieldSelector) {
        this.fieldSelector = fieldSelector;
    }
    
    @Override
    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        Device dev = oc.getDevice();
        // The label is printed through the localizing device method.
        dev.printLocalized(getFieldLabel());
    }

    /**
     * Get visual field label.
     */
    public String getFieldLabel() {
        // Look up the name of the policy field. This is a special case since
        // the field names are given by the user so we need a pretty looking
        // label. We use the name of the content of the policy. WARNING: this
        // might be slow as we have to create a new policy for each field name,
        // i.e. the CMServer is accessed for only the name of the content.

        DorvaviaApplication dorvaviaApplication = (DorvaviaApplication) ApplicationFactory
                .getApplication();
        PolicyCMServer cmServer = dorvaviaApplication.getPolicyCMServer();

        // The field name must parse as a content id.
        ContentId contentId = ContentIdFactory.createContentId(fieldName);
        
        try {
            Policy policy = cmServer.getPolicy(contentId);
            return policy.getContent().getName();
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get field policy", e);

            // Falls back to the raw field name as the label when the content cannot be read.
            return fieldName;
        }
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

}
