package com.dorvavia.cm.i18n;

/**
 * The LocalizationType interface defines, what type of localization a
 * localization unit is configured for.
 * 
 * A localization unit is a collection of references to all instances
 * representing a main content.
 * 
 * Localization works, by using a main content instance as the connection
 * ContentId for all other connected or localized versions of the content.
 * This means, that a whole bunch of different content instances
 * may reference the same main content! In order to separate these types and make
 * it possible to have several localization units per main content instance,
 * the localization_type is specified. Typical localization type would be
 * 'language' and 'site'.
 * 
 * To implement a localization type wrap the content which is the top of the
 * localization type.
 */
public interface LocalizationType
{
    /**
     * These are type names. getIdentifier turns "language" into the group
     * "dorvavia.localization.language".
     */
    public static final String LOCALIZATION_TYPE_LANGUAGE =
            "language";

    public static final String LOCALIZATION_TYPE_SITE = "site";

    String getType();

    /**
     * Redeclared so implementations compare by value. The shown implementations compare by type
     * string, across classes.
     */
    int hashCode();

    boolean equals(Object obj);
}
