package com.dorvavia.cm.templatemodel.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The root model structure for input templates plus all information about the output templates
 * available.
 *
 */
public class TemplateDefinitionModel {

    private List<OutputTemplateModel> outputTemplates = new ArrayList<OutputTemplateModel>();
    private List<InputTemplateBase> inputTemplates = new ArrayList<InputTemplateBase>();


    /**
      * Creates a copy of the model.
      *
      *
      * @return a copy of this model.
      */
     public Object copy() {
         // The copy gets new lists filled with each template's copy(), so editing its lists leaves
         // this model's lists unchanged.
         TemplateDefinitionModel tdm = new TemplateDefinitionModel();
         for (OutputTemplateModel otm: this.outputTemplates) {
             tdm.outputTemplates.add(otm.copy());
         }
         for (InputTemplateBase itb: this.inputTemplates) {
             tdm.inputTemplates.add(itb.copy());
         }
         return tdm;
     }


    /**
     * @return Returns the inputTemplates.
     */
    public List<InputTemplateBase> getInputTemplates() {
        // Returns the live list; changes to it change this model.
        return inputTemplates;
    }


    /**
     * @return Returns the outputTemplates.
     */
    public List<OutputTemplateModel> getOutputTemplates() {
        return outputTemplates;
    }
}
