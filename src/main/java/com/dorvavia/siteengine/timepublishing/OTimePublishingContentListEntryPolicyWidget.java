/*
 * Content list entry policy widget subclass that declares no members of its own.
 */
package com.dorvavia.siteengine.timepublishing;

import com.dorvavia.siteengine.standard.contentlist.OContentListEntryBasePolicyWidget;

public class OTimePublishingContentListEntryPolicyWidget extends
        OContentListEntryBasePolicyWidget {
}
