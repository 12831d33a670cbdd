/*
 * Takes its referred content id access from ReferenceMetaDataPolicy unchanged, adding no members.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class TocEntryPolicy extends ReferenceMetaDataPolicy
{

}
