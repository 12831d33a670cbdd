/*
 * Presents a key as its toString text and takes the presenter name from the "name" configuration
 * value. A null key yields null rather than an exception. Both the argument and the result are
 * logged at FINER on entry and exit.
 */
package com.dorvavia.statistics.presentation;

import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Logger;

public class KeyPresenterToString implements KeyPresenter {

    public static final long serialVersionUID = 1L;

    protected static final String CLASS = KeyPresenterToString.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    String name;

    public KeyPresenterToString(ConfigRead config) {
        name = config.getString("name");
    }

    public String getName() {
        return name;
    }

    public String presentKey(Object key) {
        final String CN = "presentKey";

        logger.entering(CLASS, CN, new Object[] {
            key
        });
        // Starts as null, so a null key returns null and logs null.
        String result = null;
        try {
            if (key != null) {
                result = key.toString();
            }
            return result;
        } finally {
            logger.exiting(CLASS, CN, result);
        }
    }

}
