/*
 * Renders one entry of a field selector widget as the label of the field it stands for. The owner
 * must call setTemplateSelector and setFieldName before rendering. getFieldLabel asks that
 * selector for the policy under the field name and passes it to PolicyUtil.getLabel.
 */
package com.dorvavia.siteengine.selector;

import com.dorvavia.cm.app.policy.FieldSelector;
import com.dorvavia.cm.app.widget.OFieldSelectorEntryWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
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

public class OFieldSelectorLocalEntryWidget extends OWidgetBase
        implements OFieldSelectorEntryWidget {

    private FieldSelector fieldSelector;
    private String fieldName;
    private Logger logger = LogUtil.getLog(OFieldSelectorContentEntryWidget.class);

    public OFieldSelectorLocalEntryWidget() {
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
        dev.printLocalized(getFieldLabel());
    }

    /**
     * Get visual field label.
     */
    public String getFieldLabel() {
        // Look up the name of the policy field. 
        
        DorvaviaApplication dorvaviaApplication = (DorvaviaApplication) ApplicationFactory
                .getApplication();
        dorvaviaApplication.getPolicyCMServer();
        
        try {
            // The field comes from the selector given to setTemplateSelector rather than from the
            // CM server, so a selector that was never set throws a NullPointerException here, not
            // a CMException.
            Policy policy = fieldSelector.getField(fieldName);
            return PolicyUtil.getLabel(policy);
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get field name", e);

            // A failed lookup renders an empty label instead of failing the whole widget.
            return "";
        }
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

}
