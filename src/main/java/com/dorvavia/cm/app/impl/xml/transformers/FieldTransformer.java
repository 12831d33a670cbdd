/*
 * Turns one field of a template model into an entry element and recurses into its children. Name,
 * optional parameter components, policy, editors, viewers and parameters are appended first. Child
 * fields and layouts are then walked in order: layout output is appended directly, while every
 * child field element is collected, whether it comes from a direct field or from a layout. The
 * collected elements go into a single subtemplates content list at the end.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.EditorModel;
import com.dorvavia.cm.templatemodel.impl.FieldModel;
import com.dorvavia.cm.templatemodel.impl.LayoutModel;
import com.dorvavia.cm.templatemodel.impl.ViewerModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Transformer for FieldModel objects.
 */

public class FieldTransformer extends TransformerBase {

    public FieldTransformer(Transformers transformer) {
        this.transformers = transformer;
    }

    /**
     * Produces an xml node for the supplied FieldModel, to be added
     * to the subtemplates content list of its parent template.
     *
     * @param fm FieldModel
     * @return an xml element.
     */
    public Element transformField(FieldModel fm) throws Exception {
        int layouts = 0;
        List childFields = new ArrayList();

        Element fieldElement = getEntryElement(true, fm.getExternalId(), "InputTemplate", fm.getInputTemplate());

        fieldElement.appendChild(getComponentElement("dorvavia.Content", "name", fm.getName()));

        if (fm.getRequired() != null) {
            fieldElement.appendChild(getComponentElement("parameter", "required", fm.getRequired().toString()));
        }

        if (fm.getLabel() != null) {
            fieldElement.appendChild(getComponentElement("parameter", "label", fm.getLabel()));
        }

        if (fm.getHelp() != null) {
            fieldElement.appendChild(getComponentElement("parameter", "help", fm.getHelp()));
        }

        if (fm.getPolicy() != null){
            fieldElement.appendChild(transformers.getPolicyTransformer().transformPolicy(fm.getPolicy()));
        }

        // Editors and viewers are appended in the iteration order of their maps. Each editor may
        // create and register an output template with the validator as a side effect.
        Iterator editors = fm.getEditors().values().iterator();
        while (editors.hasNext()) {
            fieldElement.appendChild(transformers.getEditorTransformer().transformEditor((EditorModel)editors.next()));
        }

        Iterator viewers = fm.getViewers().values().iterator();
        while (viewers.hasNext()) {
            fieldElement.appendChild(transformers.getViewerTransformer().transformViewer((ViewerModel)viewers.next()));
        }

        Element[] elements = transformers.getParametersTransformer().transformParameters(fm);
        for (int i = 0; i < elements.length; i++) {
            fieldElement.appendChild(elements[i]);
        }

        // Children that are neither fields nor layouts are ignored. The layout counter is the
        // layout's index among layouts, while i is its position among all children. For children
        // [field A, layout L1, field B, layout L2], L1 gets (0, 1) and L2 gets (1, 3).
        for (int i = 0; i < fm.getChildElements().size(); i++) {
            Object childElement = fm.getChildElements().get(i);

            if (childElement instanceof FieldModel) {
                childFields.add(transformers.getFieldTransformer().transformField((FieldModel)childElement));
            }
            else if (childElement instanceof LayoutModel) {
                LayoutTransformer.LayoutTransformerResult ltr =
                    transformers.getLayoutTransformer().transformLayout((LayoutModel)childElement, layouts, i);

                for (int j = 0; j < ltr.elements.length; j++) {
                    fieldElement.appendChild(ltr.elements[j]);
                }

                for (int j = 0; j < ltr.childFieldElements.length; j++) {
                    childFields.add(ltr.childFieldElements[j]);
                }

                layouts++;
            }
        }

        // The count is written only when at least one layout was seen; in the example above it is
        // "2".
        if (layouts > 0) {
            fieldElement.appendChild(getComponentElement("dorvavia.Layout", "count", "" + layouts));
        }

        // Subtemplate order follows child order: A, then the fields of L1, then B, then the fields
        // of L2. No list is added when there are no child fields.
        if (childFields.size() > 0) {
            Element contentList = getContentListElement("dorvavia.InputTemplate.Subtemplates", "reset");
            for (int i = 0; i < childFields.size(); i++) {
                contentList.appendChild((Element)childFields.get(i));
            }

            fieldElement.appendChild(contentList);
        }

        for (int i = 0; i < fm.getContentXMLElements().size(); i++) {
            fieldElement.appendChild(fm.getContentXMLElements().get(i));
        }

        return fieldElement;
    }
}
