package com.dorvavia.common.i18n;

import java.util.ResourceBundle;
import java.util.Set;

/**
 * An abstract subclass of {@link ResourceBundle} whose subclasses must
 * implement {@link #keySet()}.
 */
public abstract class ExtendedResourceBundle extends ResourceBundle{
    @Override
    public abstract Set<String> keySet();
}
