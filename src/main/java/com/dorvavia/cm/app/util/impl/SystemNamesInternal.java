/*
 * Adds constant field names and one external content id to those inherited from SystemNames. The
 * class is abstract and declares only static fields, so callers use it through its static names
 * and never create an instance. Changing a string value changes the name used everywhere it is
 * referenced.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.util.SystemNames;

/**
 * Common dorvavia system field names used
 * by internal core modules.
 *
 */
public abstract class SystemNamesInternal extends SystemNames
{
    public static final String TOP_FOR_MAJOR = "topForMajor";
    public static final String IT_MAJOR = "major";
    public static final String PREFERRED_OT_ID = "preferredOutputTemplateId";
    public static final String VERSION_DESCRIPTION = "versionDescription";
    public static final String VERSION_ITEM_IT_ID = "versionItemInputTemplateId";
    public static final String PROPERTIES_TEMPLATE = "propertiesTemplate";
    public static final String INDEX_CONFIG = "indexConfig";
    /**
     * Unlike the other constants, this is an ExternalContentId object built once when the class
     * loads, not a plain field name.
     */
    public static final ExternalContentId IT_POLICY_WIDGET_OUTPUT_TEMPLATE =
        new ExternalContentId("p.IT.PolicyWidgetOutputTemplate");

    public static final String TEMPORARY_SAVE_GROUP_NAME = "p.saveTemporary";

    public static final String IS_DRAFT = "isDraft";
    public static final String IS_AUTOSAVED = "isAutoSave";
}
