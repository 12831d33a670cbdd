/*
 * Reads a component element's name, optional group and text content, and stores the value on
 * either a policy or a content. The two-argument handle passes a null content to the
 * three-argument one, which picks the target. Without a group attribute the value goes to the
 * policy through setComponent. With a group it goes to the policy's content, or to the supplied
 * content when there is no policy. init does nothing, so no setup call has to come first.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Handler for parsing and handling when it reads a component record in a file.
 */
public class ComponentHandler implements PolicyElementHandler, RegisteredHandler
{
    protected final static String CLASS = ComponentHandler.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dorvavia.cm.xml.parsing.impl.handlers.RegisteredHandler#init(com.dorvavia.cm
     * .xml .parsing.impl.XMLImporter)
     */
    public void init(XMLImporter importer)
    {
        // Nothing to do here.
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dorvavia.cm.xml.parsing.impl.handlers.PolicyElementHandler#handle
     * (org.w3c .dom.Element, com.dorvavia.cm.policy.Policy)
     */
    public void handle(Element element, Policy policy)
            throws CMException,
            SyntaxErrorException
    {
        // With a null content, a component without a policy can only be stored if a group is given
        // and the content comes from elsewhere.
        handle(element, policy, null);
    }

    public void handle(Element element, Policy policy, Content content) throws CMException, SyntaxErrorException {
        logger.entering(CLASS, "handle", new Object[] { element, policy, content });

        try
        {
            String policyName = "";
            Content c = content;

            // A supplied policy's content always replaces the content argument, so the argument
            // matters only when the policy is null.
            if (policy != null)
                c = policy.getContent();

            // Holds a leading space and the quoted policy name for error messages; it stays empty
            // when there is no policy or no name.
            if (policy != null && policy.getPolicyName() != null)
                policyName = " '" + policy.getPolicyName() + "'";

            if (!element.hasAttribute("name"))
            {
                if (policy != null)
                    throw new SyntaxErrorException(
                            "Must supply a name attribute for the component value for policy "
                                    + policyName, element);
                else
                    throw new SyntaxErrorException(
                            "Must supply a name attribute for the component value",
                            element);
            }

            String componentName = element.getAttribute("name");

            boolean hasComponentGroup = element.hasAttribute("group");

            // Grouped values are written to a Content, so a group attribute with a policy is
            // accepted only when the policy has a content.
            if (hasComponentGroup && policy != null && c == null) {
                throw new SyntaxErrorException(
                        "Policy " + policyName + "does not support group attribute for component '" + componentName + "'", element);
            }

            // Without a policy, only a content can receive the value, and Content.setComponent
            // needs a group.
            if (!hasComponentGroup && policy == null)
                throw new SyntaxErrorException(
                        "Must supply a group attribute for" + "component "
                                + componentName, element);

            // DOM getAttribute returns an empty string when the attribute is absent, so this is ""
            // in the policy-only case, where it is not used.
            String componentGroup = element.getAttribute("group");

            // Any non-empty clear value counts as set, and then null is stored instead of the
            // element's text.
            boolean clear = element.getAttribute("clear").length() > 0;

            String value = null;

            if (!clear)
                value = XMLDOMUtil.getCharacterContent(element);

            // By this point the checks leave two cases: no group with a policy, handled here, or a
            // group with a non-null content, handled in the else branch.
            if (!hasComponentGroup && policy != null) {
                logger.logp(Level.FINER, CLASS, "handle", "Setting component value", new Object[] {policy, componentName, value });
                policy.setComponent(componentName, value);
            } else {
                logger.logp(Level.FINER, CLASS, "handle", "Setting component value", new Object[] {policy, componentGroup, componentName, value });
                c.setComponent(componentGroup, componentName, value);
            }
        }
        finally
        {
            logger.exiting(CLASS, "handle");
        }
    }
}
