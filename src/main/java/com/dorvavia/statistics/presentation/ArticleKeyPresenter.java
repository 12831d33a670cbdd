/*
 * Presents a key as the last part of its path. The key's text is parsed into a RequestPath, and
 * getPart is asked for the part at the index equal to the path's length, with the full key text as
 * its second argument. Entry and exit are logged at FINER.
 */
package com.dorvavia.statistics.presentation;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.visitor.RequestPath;

import java.util.logging.Logger;

/**
 * get the last part of the path as article key.
 */
public class ArticleKeyPresenter implements KeyPresenter {

    public static final long serialVersionUID = 1L;

    protected static final String CLASS = ArticleKeyPresenter.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    String name;

    public ArticleKeyPresenter(ConfigRead config) {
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
        // A null key throws NullPointerException here, before the try, so no exit is logged. If
        // getPart throws, the finally block logs the full key text as the result.
        String article = key.toString();
        try {
            RequestPath path = new RequestPath(key.toString());
            article = path.getPart(path.getLength(), article);
            return article;
        } finally {
            logger.exiting(CLASS, CN, article);
        }
    }

}
