/*
 * Builds an InputTemplateModel from an InputTemplate. The top-level attributes come from the
 * template's external id, its parameter components, its policy class and a major number resolved
 * through the CM server. The child elements are then made by merging field models built from the
 * subtemplates with layout models built from the template. The merge walks the layout models in
 * order and fills each named field placeholder inside a layout tree with the matching field model.
 * It also puts a field model into each null layout slot and appends any field models left over.
 * The field-model list is consumed as it is merged, so it must be a mutable list.
 */
package com.dorvavia.cm.templatemodel.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TemplateModelBuilder {

    /**
     * Used to resolve the template's major number into a type name, and also handed to the field
     * model builder.
     */
    protected PolicyCMServer cmServer;
    protected FieldModelBuilder fieldModelBuilder;
    protected LayoutModelBuilder layoutModelBuilder;

    public TemplateModelBuilder(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
        this.fieldModelBuilder = new FieldModelBuilder(cmServer);
        this.layoutModelBuilder = new LayoutModelBuilder();
    }

    @SuppressWarnings("deprecation")
    public InputTemplateModel getInputTemplateModel(InputTemplate inputTemplate) throws CMException {

        InputTemplateModel itm = new InputTemplateModel();

        // The name stays unset when the template has no external id.
        ExternalContentId itId = inputTemplate.getExternalId();
        if (itId != null) {
            itm.setName(itId.getExternalId());
        }

        String label = inputTemplate.getComponent("parameter",
                                                  "label");
        // Missing or empty label and help components leave the model untouched rather than setting
        // an empty string.
        if (label != null && label.length() > 0) {
            itm.setLabel(label);
        }

        String help = inputTemplate.getComponent("parameter",
                                                 "help");
        if (help != null && help.length() > 0) {
            itm.setHelp(help);
        }

        String policyClass = inputTemplate.getPolicyClassName();
        // A PolicyModel is created and given the class name only when the name is non-empty.
        if (policyClass != null && policyClass.length() > 0) {
            itm.setPolicy(new PolicyModel());
            itm.getPolicy().setPolicyClass(policyClass);
        }

        String systemTemplate = inputTemplate.getComponent("parameter", "systemTemplate");
        if (systemTemplate != null && systemTemplate.length() > 0) {
            // Only a case-insensitive "true" sets the flag; any other value, such as "false" or
            // "yes", leaves it unchanged.
            if (systemTemplate.equalsIgnoreCase("true")) {
                itm.setSystemTemplate(new Boolean(true));
            }
        }

        String forMajor = inputTemplate.getComponent("dorvavia.InputTemplate", "major");

        if (forMajor != null && forMajor.length() > 0) {
            // A non-numeric major such as "abc" raises NumberFormatException, which is swallowed
            // so the type stays unset; a CMException from getMajorInfo still propagates.
            try {
                int forMajorInt = Integer.parseInt(forMajor);
                MajorInfo mi = cmServer.getMajorInfo(forMajorInt);
                itm.setType(mi.getName());
            } catch (NumberFormatException nfe) {
            }
        }

        // Children are added after all the attributes are set.
        getInputTemplateModelChildren(inputTemplate, itm);
        return itm;
    }

    void getInputTemplateModelChildren(InputTemplate inputTemplate, InputTemplateModel itm) throws CMException {
        ContentList subTemplates = inputTemplate.getSubTemplates();
        List<FieldModel> fieldModels = fieldModelBuilder.getChildFieldModels(subTemplates);
        List<LayoutModel> layoutModels = layoutModelBuilder.getLayoutModelChildren(inputTemplate);
        itm.getChildElements().addAll(getMergedFieldAndLayoutModels(fieldModels, layoutModels));
    }

    /*
     * This methods takes object graph of layout model and merges it with the
     * list of field models, doing as described:
     * Merges the FieldModels and the LayoutModels into one LayoutModel. That
     * is, we replace the indices with the correct field model child
     * (placeholder).
     */
    List<InputTemplateComponent> getMergedFieldAndLayoutModels(List<FieldModel> fieldModels,
            List<LayoutModel> layoutModels) {

        List<InputTemplateComponent> mergedModels = new ArrayList<InputTemplateComponent>();

        // Example: with layouts [L1, null, null] and fields [a, b, c], where L1 holds a
        // placeholder named "b", the traversal swaps b into L1 and leaves [a, c]. The first null
        // slot then takes a and the second takes c, giving [L1, a, c]. Extra null slots with no
        // fields left add nothing.
        for (Iterator<LayoutModel> layoutIter = layoutModels.iterator(); layoutIter.hasNext();) {
            LayoutModel lm = layoutIter.next();

            // If the layout model is null, we just take the next field model
            // from the list and add it in its place.
            if (lm == null) {
                if (fieldModels.size() > 0) {
                    mergedModels.add(fieldModels.remove(0));
                }
                continue;
            }

            traverseLayoutModelAndMergeFields(lm, fieldModels);
            mergedModels.add(lm);
        }

        // If we run out of layout models before all the field models has been
        // used up, we just add the leftover field models into next available
        // position *after* the layout models.
        if (fieldModels.size() > 0) {
            mergedModels.addAll(fieldModels);
        }

        return mergedModels;
    }

    void traverseLayoutModelAndMergeFields(LayoutModel lm, List<FieldModel> fieldModels) {
        // The size is reread on each pass, and set replaces the entry in place so the indices stay
        // valid; a placeholder with no matching name stays as it is.
        for (int i = 0; i < lm.getChildElements().size(); i++) {
            Object childElem = lm.getChildElements().get(i);
            if (childElem instanceof FieldModel) {
                int index = findIndexOfNamedFieldModel(((FieldModel) childElem).getName(), fieldModels);
                if (index >= 0) {
                    // Removing the match means a second placeholder with the same name cannot take
                    // it, and it is not appended again at the end.
                    lm.getChildElements().set(i, fieldModels.remove(index));
                }
            } else if (childElem instanceof LayoutModel) {
                traverseLayoutModelAndMergeFields((LayoutModel) childElem, fieldModels);
            }
        }
    }

    int findIndexOfNamedFieldModel(String name, List<FieldModel> fieldModels) {
        for (int i = 0; i < fieldModels.size(); i++) {
            InputTemplateComponent fm = fieldModels.get(i);
            // Null entries are skipped and the first match wins.
            if (fm != null && name.equals(fm.getName())) {
                return i;
            }
        }

        return -1;
    }

}
