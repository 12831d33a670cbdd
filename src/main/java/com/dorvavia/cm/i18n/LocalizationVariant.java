package com.dorvavia.cm.i18n;

/**
 * This class can be used as a closer to idea of "user locale"
 */
public interface LocalizationVariant
{
    public LocalizationType getVariantType();

    public String getVariantId();

    public String getVariantName();

    /**
     * Redeclared so implementations compare variants by value rather than by identity.
     */
    public int hashCode();

    public boolean equals(Object oti);
}
