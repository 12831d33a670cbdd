/*
 * Edits a numeric policy field through one number-input child that starts at 0.
 * initValueFromPolicy loads the policy's integer, with 0 as the default. storeSelf writes the
 * input's integer back as a decimal string, and localRender renders only that child. initSelf must
 * run first because it creates the input.
 */
package com.dorvavia.poll.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.NumberInputPolicy;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.gui.orchid.widget.ONumberInput;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public class ONumberInputPolicyWidget extends OFieldPolicyWidget implements Editor, Viewer {
    protected ONumberInput numberInputWidget;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        numberInputWidget = new ONumberInput();
        addAndInitChild(oc, numberInputWidget);
        // The input shows 0 until initValueFromPolicy replaces it with the stored value.
        numberInputWidget.setValue(0);
    }

    @Override
    public void initValueFromPolicy() throws CMException {
        numberInputWidget.setValue(((NumberInputPolicy) getPolicy()).getIntValue(0));
    }

    @Override
    public void storeSelf() throws CMException {
        ((NumberInputPolicy) getPolicy()).setValue( "" + numberInputWidget.getInt(0));
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        numberInputWidget.render(oc);
    }
}
