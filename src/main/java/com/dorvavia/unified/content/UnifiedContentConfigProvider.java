/*
 * Supplies the UnifiedContentConfig; Guice uses UnifiedContentConfigProviderImpl when no explicit
 * binding is given.
 */
package com.dorvavia.unified.content;

import com.google.inject.ImplementedBy;
import com.dorvavia.unified.content.impl.UnifiedContentConfigProviderImpl;

@ImplementedBy(UnifiedContentConfigProviderImpl.class)
public interface UnifiedContentConfigProvider {
    public UnifiedContentConfig getConfig();
}
