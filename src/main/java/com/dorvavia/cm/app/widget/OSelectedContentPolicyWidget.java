/*
 * Shows the content item referenced by a single-reference policy through a content name widget.
 * initSelf creates that widget, adds and initializes it as a child, then reads the reference from
 * the policy and sets it as the selection. The file variant below reuses the same widget when
 * rendering its table.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.OContentNameWidget;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OSelectedContentPolicyWidget extends OFieldPolicyWidget implements
        Viewer, Editor {
    protected static final String CLASS = OSelectedContentPolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Protected so subclasses can render it and read its selected content id; assigned in
     * initSelf.
     */
    protected OContentNameWidget contentNameWidget;

    public void initSelf(OrchidContext oc) throws OrchidException {
        contentNameWidget = new OContentNameWidget();

        // The child is added and initialized before the selection is set on it.
        addAndInitChild(oc, contentNameWidget);

        try {
            ContentId selected = getSingleReference().getReference();
            contentNameWidget.setSelectedContentId(selected, oc);
        } catch (CMException cme) {
            // A CMException while reading the reference goes to handleError, and the widget stays
            // without a selection.
            handleError(cme, oc);
        }
    }

    /**
     * Casts the policy; if it is another type, logs a warning naming both classes and returns
     * null.
     */
    protected SingleReference getSingleReference() {
        try {
            return (SingleReference) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getSingleReference",
                    "Wrong policy class, got " + getPolicy().getClass().getName() + " expected "
                            + SingleReference.class.getName(), cce);
            return null;
        }
    }
}
