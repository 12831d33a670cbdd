/*
 * Turns a whole input template model into one InputTemplate content element, marked clear and
 * named, and filled in a fixed order. The order is: optional client and parameter components,
 * policy, editors, viewers, parameters, layout output with its count, a subtemplates list of child
 * fields, output templates with their modes, content lists, and last the model's ready-made XML
 * elements. Child fields and layouts are handed to the field and layout transformers, which
 * recurse, so one call produces the whole template tree.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.ContentListModel;
import com.dorvavia.cm.templatemodel.impl.EditorModel;
import com.dorvavia.cm.templatemodel.impl.FieldModel;
import com.dorvavia.cm.templatemodel.impl.InputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.LayoutModel;
import com.dorvavia.cm.templatemodel.impl.OutputTemplatesModel;
import com.dorvavia.cm.templatemodel.impl.ViewerModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Transformer for InputTemplateModel objects.
 */

public class InputTemplateTransformer extends TransformerBase {

    public InputTemplateTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    public Element transformInputTemplate(InputTemplateModel itm) throws Exception {

        int layouts = 0;
        List childFields = new ArrayList();

        Element inputTemplate = getContentElement("InputTemplate", null, itm.getName());

        inputTemplate.setAttribute("clear", "true");

        inputTemplate.appendChild(getComponentElement("dorvavia.Content", "name", itm.getName()));

        if (itm.getLabel() != null) {
            inputTemplate.appendChild(getComponentElement("dorvavia.Client", "label", itm.getLabel()));
        }

        if (itm.getSystemTemplate() != null) {
            inputTemplate.appendChild(getComponentElement("parameter", "systemTemplate", itm.getSystemTemplate().toString()));
        }

        if (itm.getType() != null) {
            inputTemplate.appendChild(getComponentElement("dorvavia.Client", "major", itm.getType()));
        }

        if (itm.getHelp() != null) {
            inputTemplate.appendChild(getComponentElement("parameter", "help", itm.getHelp()));
        }

        if (itm.getLocalizationType() != null) {
            inputTemplate.appendChild(getComponentElement("dorvavia.localization", "type", itm.getLocalizationType()));
        }

        if (itm.getPolicy() != null){
            inputTemplate.appendChild(transformers.getPolicyTransformer().transformPolicy(itm.getPolicy()));
        }

        Iterator editors = itm.getEditors().values().iterator();
        while (editors.hasNext()) {
            inputTemplate.appendChild(transformers.getEditorTransformer().transformEditor((EditorModel)editors.next()));
        }

        Iterator viewers = itm.getViewers().values().iterator();
        while (viewers.hasNext()) {
            inputTemplate.appendChild(transformers.getViewerTransformer().transformViewer((ViewerModel)viewers.next()));
        }

        Element[] elements = transformers.getParametersTransformer().transformParameters(itm);
        for (int i = 0; i < elements.length; i++) {
            inputTemplate.appendChild(elements[i]);
        }

        // Each layout receives the number of layouts seen so far and its position among all
        // children. Child field elements from direct fields and from layouts are gathered so they
        // end up in one subtemplates list rather than one list per layout. Other child types are
        // skipped.
        for (int i = 0; i < itm.getChildElements().size(); i++) {
            Object childElement = itm.getChildElements().get(i);

            if (childElement instanceof FieldModel) {
                childFields.add(transformers.getFieldTransformer().transformField((FieldModel)childElement));
            }
            else if (childElement instanceof LayoutModel) {
                LayoutTransformer.LayoutTransformerResult ltr =
                    transformers.getLayoutTransformer().transformLayout((LayoutModel)childElement, layouts, i);

                for (int j = 0; j < ltr.elements.length; j++) {
                    inputTemplate.appendChild(ltr.elements[j]);
                }

                for (int j = 0; j < ltr.childFieldElements.length; j++) {
                    childFields.add(ltr.childFieldElements[j]);
                }

                layouts++;
            }
        }

        // Written only when at least one layout exists; three layouts give the count "3".
        if (layouts > 0) {
            inputTemplate.appendChild(getComponentElement("dorvavia.Layout", "count", "" + layouts));
        }

        // The list is created with the reset option and is left out when there are no child
        // fields, so a template with only layouts gets no subtemplates list.
        if (childFields.size() > 0) {
            Element contentList = getContentListElement("dorvavia.InputTemplate.Subtemplates", "reset");
            for (int i = 0; i < childFields.size(); i++) {
                contentList.appendChild((Element)childFields.get(i));
            }

            inputTemplate.appendChild(contentList);
        }

        // Each output template element is followed by an OutputTemplateModes component whose name
        // and value are both the mode; a mode "m" adds a component named "m" with value "m".
        Iterator outputTemplates = itm.getOutputTemplates().values().iterator();
        while (outputTemplates.hasNext()) {
            OutputTemplatesModel otm = (OutputTemplatesModel)outputTemplates.next();

            inputTemplate.appendChild(transformers.getOutputTemplatesTransformer().transformOutputTemplates(otm));
            inputTemplate.appendChild(getComponentElement("dorvavia.InputTemplate.OutputTemplateModes", otm.getMode(), otm.getMode()));
        }

        // Each content list yields between one and four elements, all appended in order after
        // every output template.
        Iterator contentLists = itm.getContentLists().values().iterator();
        while (contentLists.hasNext()) {
            Element[] cElements = transformers.getContentListTransformer().transformContentList((ContentListModel)contentLists.next());
            for (int i = 0; i < cElements.length; i++) {
                inputTemplate.appendChild(cElements[i]);
            }
        }

        // Raw elements from the model are appended last, after all generated content.
        for (int i = 0; i < itm.getContentXMLElements().size(); i++) {
            inputTemplate.appendChild(itm.getContentXMLElements().get(i));
        }

        return inputTemplate;
    }
}
