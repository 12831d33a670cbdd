/*
 * Holds one quick-create entry: a name and label, an optional custom label, the input template to
 * create from, an optional target and a category major number.
 */
package com.dorvavia.cm.app.quickcreator;

import com.dorvavia.cm.ContentId;

public class QuickCreatorConfigurationItem {
    private String name;
    private String label;
    private ContentId inputTemplateId;
    private int major;
    private ContentId inputTargetId;
    private String customLabel;

    /**
     * Package-private no-argument constructor leaves every reference field null and major at zero.
     */
    QuickCreatorConfigurationItem() {

    }

    /**
     * Argument order puts customLabel before the two ids and major last; the reader passes null
     * for customLabel and the target.
     */
    public QuickCreatorConfigurationItem(String name, String label, String customLabel, ContentId inputTemplateId,
        ContentId inputTargetId, int major) {
        super();
        this.name = name;
        this.label = label;
        this.customLabel = customLabel;
        this.inputTemplateId = inputTemplateId;
        this.major = major;
        this.inputTargetId = inputTargetId;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public ContentId getInputTemplateId() {
        return inputTemplateId;
    }

    public String getCustomLabel() {
        return customLabel;
    }

    public ContentId getInputTargetId() {
        return inputTargetId;
    }

    public int getMajor() {
        return major;
    }
}
