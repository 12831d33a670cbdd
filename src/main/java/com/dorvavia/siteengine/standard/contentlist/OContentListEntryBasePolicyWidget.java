package com.dorvavia.siteengine.standard.contentlist;

import com.dorvavia.cm.app.widget.OStandardContentListEntryPolicyWidget;

/**
 * Base entry widget for the site engine's content lists: the standard entry, which shows the
 * content and its reference metadata.
 */
public class OContentListEntryBasePolicyWidget extends OStandardContentListEntryPolicyWidget {
}
