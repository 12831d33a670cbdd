/*
 * Inherits all behaviour unchanged from the default content list item policy widget.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree;

import com.dorvavia.cm.app.widget.ODefaultContentListItemPolicyWidget;

public class OTreeCategoryContentListItemPolicyWidget extends
        ODefaultContentListItemPolicyWidget {
}
