/*
 * Reads a policy element whose trimmed text content names a policy class and wraps that name in a
 * new PolicyModel.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.templatemodel.impl.PolicyModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class PolicyClassHandler {
    @SuppressWarnings("unused")
    protected static final String CLASS = PolicyClassHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public PolicyClassHandler() {
    }

    public PolicyModel handle(Element policyElement) throws Exception {
        logger.entering(CLASS, "handle", new Object[] { policyElement});
        try {
            String className = XMLDOMUtil.getTrimmedCharacterContent(policyElement);
    
            // Both a null result and blank text, such as whitespace-only content once trimmed, are
            // reported as a missing class name; the class itself is not loaded or checked here.
            if (className == null || className.length() == 0)
                throw new SyntaxErrorException("No class name for policy");

            PolicyModel pe = new PolicyModel();
            pe.setPolicyClass(className);
            return pe;
        } finally {
            logger.exiting(CLASS, "handle");
        } 
    }
}
