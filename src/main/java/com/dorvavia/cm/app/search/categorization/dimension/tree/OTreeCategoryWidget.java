package com.dorvavia.cm.app.search.categorization.dimension.tree;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;

import java.util.logging.Logger;

/**
 * The OTreeCategoryWidget is the viewer and editor OrchidResource for tree
 * categories.
 */
public class OTreeCategoryWidget extends OComplexPolicyWidget implements
        Editor, Viewer {

    /**
     * The widget has no members beyond its logger. Viewing and editing come from
     * OComplexPolicyWidget.
     */
    protected static final String CLASS = OTreeCategoryWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);
}
