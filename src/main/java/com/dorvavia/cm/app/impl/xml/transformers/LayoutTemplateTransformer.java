/*
 * Builds the InputTemplate content element for a layout template, marked clear, named and flagged
 * isLayout. It carries the optional label, system template and help, then one reference per layout
 * class, the shared parameters, and last the model's raw XML elements.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.LayoutClassModel;
import com.dorvavia.cm.templatemodel.impl.LayoutInputTemplateModel;

import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Transformer for LayoutInputTemplateModel objects.
 */

public class LayoutTemplateTransformer extends TransformerBase {

    public LayoutTemplateTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    public Element transformLayoutTemplate(LayoutInputTemplateModel litm) throws Exception {

        Element layoutTemplate = getContentElement("InputTemplate", null, litm.getName());

        layoutTemplate.setAttribute("clear", "true");

        layoutTemplate.appendChild(getComponentElement("dorvavia.Content", "name", litm.getName()));
        layoutTemplate.appendChild(getComponentElement("dorvavia.InputTemplate", "isLayout", "true"));

        if (litm.getLabel() != null) {
            layoutTemplate.appendChild(getComponentElement("dorvavia.Client", "label", litm.getLabel()));
        }

        if (litm.getSystemTemplate() != null) {
            layoutTemplate.appendChild(getComponentElement("parameter", "systemTemplate", litm.getSystemTemplate().toString()));
        }

        if (litm.getHelp() != null) {
            layoutTemplate.appendChild(getComponentElement("parameter", "help", litm.getHelp()));
        }

        // Uses the single-argument transformLayoutClass, so each reference lands in group
        // dorvavia.InputTemplate under "layout." plus the class's context name, such as
        // "layout.top". It points at an output template that is looked up, or created if none
        // exists, for that class.
        Iterator layoutClasses = litm.getLayoutClasses().values().iterator();
        while (layoutClasses.hasNext()) {
            layoutTemplate.appendChild(transformers.getLayoutClassTransformer().transformLayoutClass((LayoutClassModel)layoutClasses.next()));
        }

        Element[] elements = transformers.getParametersTransformer().transformParameters(litm);
        for (int i = 0; i < elements.length; i++) {
            layoutTemplate.appendChild(elements[i]);
        }

        // Raw elements go last, after the parameters.
        for (int i = 0; i < litm.getContentXMLElements().size(); i++) {
            layoutTemplate.appendChild(litm.getContentXMLElements().get(i));
        }

        return layoutTemplate;
    }
}
