/*
 * Content id that carries an adapter string instead of numbers: it passes -1, -1 to ContentId and
 * keeps the string, which StringConverterContentIdWithTypeString writes with the "adapterid/"
 * prefix.
 */
package com.dorvavia.content.integration;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.ModelTypeBasic;
import com.dorvavia.model.ModelTypeClass;
import com.dorvavia.model.pojo.ModelTypeContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@ModelTypeClass(ModelTypeContentId.class)
@ModelTypeBasic.StringConverterClass(StringConverterContentIdWithTypeString.class)
@PublicApi
public class AdapterContentId extends ContentId {

	private static final long serialVersionUID = 1L;

	private final String _id;

	public AdapterContentId(String id) {
		super(-1, -1);

		_id = id;
	}

	public String getAdapterContentId() {
	    return _id;
	}

}
