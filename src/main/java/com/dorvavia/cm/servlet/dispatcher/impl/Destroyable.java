/*
 * Declares one no-argument destroy method that returns nothing.
 */
package com.dorvavia.cm.servlet.dispatcher.impl;

public interface Destroyable {
    void destroy();
}
