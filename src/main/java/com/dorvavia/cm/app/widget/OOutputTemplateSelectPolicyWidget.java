/*
 * Edits which output template a piece of content uses. initSelf builds a content select backed by
 * an output template list model, configures the model with the policy's mode and the content's
 * input template id, and preselects the template id the policy already holds. storeSelf writes the
 * chosen id back to the policy, and preRender refreshes the select before each render. The
 * outputTemplateSelect field is shared by all three, so initSelf must run before storeSelf or
 * preRender.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.orchid.model.impl.OutputTemplateListModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentSelect;
import com.dorvavia.cm.app.policy.OutputTemplateSelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OOutputTemplateSelectPolicyWidget extends OFieldPolicyWidget
    implements Editor
{
    protected static final String CLASS =
        OOutputTemplateSelectPolicyWidget.class.getName();
    
    protected static final Logger logger =
        Logger.getLogger(CLASS);
    
    protected OContentSelect outputTemplateSelect;
    protected String mode;
    
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        outputTemplateSelect = new OContentSelect();

        OutputTemplateListModel otlm = new OutputTemplateListModel();

        OutputTemplateSelectPolicy policy =
            getOutputTemplateSelectPolicy();
        // The mode and the input template id are both set on the model before init(oc) is called
        // on it.
        otlm.setMode(policy.getMode());

        try {
            otlm.setInputTemplateId(getPolicy().getContent().getInputTemplateId());
            otlm.init(oc);
            
            outputTemplateSelect.setListModel(otlm);
            // The list model is attached before the select is added and initialized as a child.
            addAndInitChild(oc, outputTemplateSelect);

            // With no stored id, nothing is preselected and the select keeps whatever its model
            // offers first.
            if (policy.getOutputTemplateId() != null) {
                outputTemplateSelect.setSelectedContentId(policy.getOutputTemplateId());
            }
        } catch (CMException cme) {
            // A CMException from reading the content or from initializing the model goes to
            // handleError, and the select is then not attached.
            handleError(cme, oc);
        }
    }

    protected OutputTemplateSelectPolicy getOutputTemplateSelectPolicy()
    {
        try {
            // On a policy of another class, a warning naming the actual and the expected class is
            // logged and null is returned.
            return (OutputTemplateSelectPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(
                    Level.WARNING,
                    CLASS,
                    "getOutputTemplateSelectPolicy",
                    "Wrong policy class, got " + getPolicy().getClass().getName() +
                        " expected " + OutputTemplateSelectPolicy.class.getName(),
                        cce);
            
            return null;
        }
    }

    public void storeSelf()
        throws CMException
    {
        ContentId id = outputTemplateSelect.getSelectedContentId();
        // An empty selection leaves the policy's stored template id as it was rather than clearing
        // it.
        if (id != null) {
            getOutputTemplateSelectPolicy().setOutputTemplateId(id);
        }
    }

    @Override
    public void preRender(OrchidContext oc)
    {
        outputTemplateSelect.updateSelect(oc);
    }
}
