/*
 * Gives public access to ApplicationFactory's config root by delegating to it unchanged.
 */
package com.dorvavia.pear;

import java.io.File;

public class ApplicationFactoryInternal {
    public static File getConfigRoot() {
        return ApplicationFactory.getConfigRoot();
    }
}
