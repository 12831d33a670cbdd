/*
 * Turns a default-version setting string into an int by exact match against three fixed strings;
 * getPrimaryView returns that int.
 */
package com.dorvavia.cm.client;

class DefaultVersionConverter {
    private final int _primaryView;

    public DefaultVersionConverter(String defaultVersionString) {
        if ("DEFAULT-STAGE".equals(defaultVersionString)) {
            _primaryView = 1;
        } else if ("LATEST-COMMITTED".equals(defaultVersionString)) {
            _primaryView = 0;
        } else if ("LATEST".equals(defaultVersionString)) {
            _primaryView = -1;
        } else {
            // Any other string, including null, gives an IllegalArgumentException with that value
            // as its message.
            throw new IllegalArgumentException(defaultVersionString);
        }
    }

    public int getPrimaryView() {
        return _primaryView;
    }
}
