/*
 * Compiles each expression afresh as a jaxen DOMXPath and evaluates it against the caller's
 * context object. Prefixes resolve through the namespace context fixed at construction. No
 * compiled expression is cached, so that context is the only state shared between calls;
 * selectNodes gives every match and selectSingleNode the first.
 */
package com.dorvavia.util.impl;

import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;

/**
 * Evaluates XPath expressions on DOM nodes (through jaxen), with the given namespace prefixes.
 */
public class XPathEvaluator {
    private final NamespaceContext _namespaceContext;

    public XPathEvaluator(NamespaceContext namespaceContext) {
        _namespaceContext = namespaceContext;
    }

    public List selectNodes(String expression, Object context) throws JaxenException {
        return createXPath(expression).selectNodes(context);
    }

    /**
     * The first node selected, or null.
     */
    public Object selectSingleNode(String expression, Object context) throws JaxenException {
        return createXPath(expression).selectSingleNode(context);
    }

    private XPath createXPath(String expression) throws JaxenException {
        XPath xpath = new DOMXPath(expression);
        xpath.setNamespaceContext(_namespaceContext);
        return xpath;
    }
}
