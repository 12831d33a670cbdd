/*
 * Merges several bundles into one lookup. Bundles are searched in the order they were added, and
 * the first whose key set holds a key supplies its value. The exposed key set is built by wrapping
 * the previous set and each new bundle's set in a SetChainer.
 */
package com.dorvavia.common.i18n;

import com.dorvavia.common.collections.SetChainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

public class LinkedResourceBundle extends ExtendedResourceBundle {
    private final List<ExtendedResourceBundle> _bundles = new ArrayList<ExtendedResourceBundle>();
    private Set<String> _keySet = Collections.emptySet();

    public LinkedResourceBundle(ExtendedResourceBundle... bundles) {
        for (ExtendedResourceBundle bundle : bundles) {
            addResourceBundle(bundle);
        }
    }

    public void addResourceBundle(ExtendedResourceBundle bundle) {
        synchronized(_bundles) {
            _bundles.add(bundle);
            Set<String> bundleKeySet = bundle.keySet();

            // The identity test against the shared empty set means nothing has been added yet, so
            // the first bundle's key set is used as is.
            if (_keySet == Collections.EMPTY_SET) {
                _keySet = bundleKeySet;
            } else {
                _keySet = new SetChainer<String>(_keySet, bundleKeySet);
            }
        }
    }

    public Enumeration<String> getKeys() {
        return Collections.enumeration(keySet());
    }

    /**
     * Returns null when no bundle holds the key; with no parent set here, ResourceBundle.getObject
     * then throws MissingResourceException.
     */
    protected Object handleGetObject(String key) {
        for (ExtendedResourceBundle bundle : _bundles) {
            if (bundle.keySet().contains(key)) {
                Object object = bundle.getObject(key);
                return object;
            }
        }

        return null;
    }

    @Override
    public Set<String> keySet() {
        return _keySet;
    }
}
