/*
 * Presents a referrer key by prefixing "http:/" to its text, taking the presenter name from the
 * "name" setting.
 */
package com.dorvavia.statistics.presentation;

import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Logger;

public class ReferrerKeyPresenter implements KeyPresenter {

    public static final long serialVersionUID = 1L;

    protected static final String CLASS = ReferrerKeyPresenter.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    String name;

    public ReferrerKeyPresenter(ConfigRead config) {
        name = config.getString("name");
    }

    public String getName() {
        return name;
    }

    public String presentKey(Object key) {
        String path = key.toString();
        // Keys of length 0 or 1 are returned unchanged. A key beginning with a slash ends up with
        // two slashes after the colon once the prefix is added. A null key throws
        // NullPointerException.
        if (path.length() > 1)
            {
            path = "http:/" + path;
            }
        return path;
    }

}
