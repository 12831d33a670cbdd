/*
 * Lets a type expose and replace its Metadata through a getter and setter.
 */
package com.dorvavia.metadata;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface MetadataAware {
	Metadata getMetadata();
	void setMetadata(Metadata metadata);
}
