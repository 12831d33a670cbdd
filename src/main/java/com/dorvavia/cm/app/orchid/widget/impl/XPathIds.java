package com.dorvavia.cm.app.orchid.widget.impl;

/**
 * Stores constants used for identifying Orchid components and attributes which
 * are used by CM client specific gui elements.
 * 
 */
public class XPathIds {
    /**
     * Plain id without the "dorvavia:" prefix; ATTRIBUTE_CONTENTID is the prefixed attribute form.
     */
    public static final String CONTENTID = "contentid";

    /**
     * Plain id without a prefix, like CONTENTID.
     */
    public static final String STATENAME = "statename";

    /** XPathId: dorvavia:widget */
    public static final String ATTRIBUTE_WIDGET = "dorvavia:widget";

    /** XPathId: dorvavia:action */
    public static final String ATTRIBUTE_ACTION = "dorvavia:action";

    /** XPathId: dorvavia:policyname */
    public static final String ATTRIBUTE_POLICYNAME = "dorvavia:policyname";

    /** XPathId: dorvavia:contentid */
    public static final String ATTRIBUTE_CONTENTID = "dorvavia:contentid";

    /** XPathId: dorvavia:name */
    public static final String ATTRIBUTE_POLICYWIDGETNAME = "dorvavia:name";

    /** XPathId: dorvavia:policywidget */
    public static final String ELEMENT_POLICYWIDGET = "dorvavia:policywidget";

/** XPathId: 
     * contentcreatorcategoryselect */
    public static final String CONTENT_CREATOR_CATEGORY_SELECT = "contentcreatorcategoryselect";
    
/** XPathId: 
     * contentcreatorinputtemplateselect */
    public static final String CONTENT_CREATOR_IT_SELECT = "contentcreatorinputtemplateselect";
    
/** XPathId: 
     * contentcreatorcreatebutton */
    public static final String CONTENT_CREATOR_CREATE_BUTTON = "contentcreatorcreatebutton";
}
