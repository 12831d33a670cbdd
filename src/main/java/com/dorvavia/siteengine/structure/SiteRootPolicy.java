/*
 * Content policy that marks its content as a site root, adding no behaviour.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.model.ModelTypeDescription;

public class SiteRootPolicy extends ContentPolicy implements SiteRoot, ModelTypeDescription {

}
