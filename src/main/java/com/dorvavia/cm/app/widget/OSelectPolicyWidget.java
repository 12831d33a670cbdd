package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OSelectPolicyWidget extends OSimplePolicyWidget implements Viewer, Editor {
    protected static final String CLASS = OSelectPolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    protected OSelect selectWidget;
    
    public void initSelf(OrchidContext oc) throws OrchidException {
        selectWidget = new OSelect();

        // 2 is the edit mode of the content session
        if (getContentSession().getMode() != 2) {
            selectWidget.setEnabled(false);
        }            
        
        addChild(selectWidget);
        SelectPolicy policy = getSelectPolicy();
        selectWidget.setMultiValued(policy.getMultiValued());
        Object[] optionData = policy.getOptions();
        String[] labels = (String[])optionData[0];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = LocaleUtil.format(labels[i], oc.getMessageBundle());
        }
        selectWidget.setSize(policy.getSize());
        selectWidget.setOptions(labels, (String[]) optionData[1]);
        selectWidget.setAccessKey(PolicyUtil.getParameterAsChar("accessKey", '\u0000', getPolicy()));
        selectWidget.setTabIndex(PolicyUtil.getParameterAsInt("tabIndex", 0, getPolicy()));
    }
    
    protected SelectPolicy getSelectPolicy() {
        try {
            return (SelectPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(
                Level.WARNING,
                CLASS,
                "getSelectPolicy",
                "Wrong policy class, got " + getPolicy().getClass().getName()
                    + " expected " + SelectPolicy.class.getName(),
                cce);
            return null;
        }
    }

    public void initValueFromPolicy() throws CMException {
        SelectPolicy policy = getSelectPolicy();
        selectWidget.setSelectedValues(policy.getValues());
    }

    public OWidget getChildWidget() {
        return selectWidget;
    }

    public void storeSelf() throws CMException {
        getSelectPolicy().setValues(selectWidget.getSelectedValues());
    }
}
