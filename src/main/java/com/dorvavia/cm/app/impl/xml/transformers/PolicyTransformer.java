package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.PolicyModel;

import org.w3c.dom.Element;

/**
   Takes a PolicyModel and generates the XMLIO for is.
   
   The policy class is registered for the InputTemplate in whose document this
   PolicyModel is a part of.
*/
public class PolicyTransformer extends TransformerBase {

    public PolicyTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
       Returns the policy class as the "policy" component of the
       dorvavia.InputTemplate group.
    */
    public Element transformPolicy(PolicyModel pm) {
        // A null policy class gives a "policy" component with no text.
        return getComponentElement("dorvavia.InputTemplate",
                               "policy",
                               pm.getPolicyClass());
    }
}
