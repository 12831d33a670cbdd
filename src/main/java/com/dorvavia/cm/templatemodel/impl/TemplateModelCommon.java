package com.dorvavia.cm.templatemodel.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Holding data common to both input templates and output templates.
 *
 */
public abstract class TemplateModelCommon {

    private String name;
    private String label;
    private String help;
    private List<ParameterModel> parameters = new ArrayList<ParameterModel>();
    private List<IdParameterModel> idParameters = new ArrayList<IdParameterModel>();
    private List<IdParameterListModel> idParameterLists = new ArrayList<IdParameterListModel>();
    
    /**
     * Creates a copy of the model
     *
     *
     * @return a copy of this model
     */
    public abstract Object copy();


    /**
     * Copies the scalar fields and appends each parameter's copy() to tmc's lists, so those lists
     * should be empty beforehand to avoid duplicates.
     */
    protected void copyData(TemplateModelCommon tmc) {
        tmc.name = this.name;
        tmc.label = this.label;
        tmc.help = this.help;

        for (ParameterModel pm: this.parameters) {
            tmc.parameters.add(pm.copy());
        }

        for (IdParameterModel ipm: this.idParameters) {
            tmc.idParameters.add(ipm.copy());
        }

        for (IdParameterListModel iplm: this.idParameterLists) {
            tmc.idParameterLists.add(iplm.copy());
        }

    }

    /**
     * @return Returns the help.
     */
    public String getHelp() {
        return help;
    }

    /**
     * @param help The help to set.
     */
    public void setHelp(String help) {
        this.help = help;
    }

    /**
     * @return Returns the label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label The label to set.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Returns the idParameterLists.
     */
    public List<IdParameterListModel> getIdParameterLists() {
        // The getters below return the live lists, so callers that add or remove entries change
        // this model directly.
        return idParameterLists;
    }

    /**
     * @return Returns the idParameters.
     */
    public List<IdParameterModel> getIdParameters() {
        return idParameters;
    }

    /**
     * @return Returns the parameters.
     */
    public List<ParameterModel> getParameters() {
        return parameters;
    }

}
