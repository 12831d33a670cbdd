package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.templatemodel.impl.OutputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.PolicyModel;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
   Tranforms a OutputTemplateModel to a DOM Element (XMLIO).
   
   The input template is checked to be a field input template.
   The external id of the output template is its name.
*/
public class OutputTemplateTransformer extends TransformerBase {
    
    protected final static String CLASS = OutputTemplateTransformer.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    public OutputTemplateTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    public Element transformOutputTemplate(OutputTemplateModel otm) throws Exception {
        // A non-empty policy class replaces any input template already on the model. It also
        // changes the model passed in.
        if ((otm.getPolicy() != null) &&
            ((otm.getPolicy().getPolicyClass() != null) &&
             (otm.getPolicy().getPolicyClass().length() > 0))) {
            otm.setInputTemplate(setupInputTemplate(otm.getPolicy().getPolicyClass()));
        }

        // A missing input template only logs a warning. The content is then written with no
        // input-template metadata.
        if ((otm.getInputTemplate() != null) && (otm.getInputTemplate().length() > 0)) {
            ExternalContentId itId = new ExternalContentId(otm.getInputTemplate());
            transformers.getValidator().checkInputTemplateIsField(itId);
        } else {
            logger.warning("No input-template for output-template:" + 
                           otm.getName());
        }

        // The major is always "OutputTemplate" and the external id is the template's name.
        Element ot = getContentElement("OutputTemplate", otm.getInputTemplate(), otm.getName());
        ot.setAttribute("clear", "true");

        Element nameEl = getComponentElement("dorvavia.Content",
                                             "name",
                                             otm.getName());
        ot.appendChild(nameEl);

        if ((otm.getLabel() != null) && (otm.getLabel().length() > 0)) {
            Element labelEl = getComponentElement("dorvavia.Client",
                                                  "label",
                                                  otm.getLabel());
            ot.appendChild(labelEl);
        }

        // The model's own DOM nodes are appended as they are, after name and label. DOM rejects
        // nodes from a document other than the validator's.
        for (int i = 0; i < otm.getContentXMLElements().size(); i++) {
            ot.appendChild((Node) otm.getContentXMLElements().get(i));
        }
        
        return ot;
    }

    /**
       Creates an input template defining the policy class, unless one
       with the same external id is already known, and returns its
       external id.
    */
    protected String setupInputTemplate(String policyCName) throws Exception {
        // An XMLException from the check is taken to mean the id is not known yet. Once an id is
        // registered, the check no longer throws, so each policy class yields one generated input
        // template even if many output templates share it.
        String externalId = getInputTemplateExternalId(policyCName);
        
        try {
            transformers.getValidator().checkExternalId(new ExternalContentId(externalId));
        } catch (XMLDOMUtil.XMLException see) {
            // Input template does not exist.
            Element itEl = getContentElement("InputTemplate",
                                             null,
                                             externalId);
            PolicyModel pm = new PolicyModel();
            pm.setPolicyClass(policyCName);
            Element policyEl = transformers.getPolicyTransformer().transformPolicy(pm);
            itEl.appendChild(policyEl);

            // Registering the id as a field input template lets the field check on the returned id
            // pass.
            transformers.getValidator().addExternalId(externalId);
            transformers.getValidator().addInputTemplateFieldId(externalId);
            transformers.getValidator().addInputTemplateElement(itEl);
        }

        return externalId;
    }

    /**
       Determines the external id for a input template with the 
       supplied policy class.
    */
    protected String getInputTemplateExternalId(String policyCName) {
        // Policy class "a.B" gives "p.IT.a.B".
        return "p.IT." + policyCName;
    }

}
