/*
 * Callback that fills a Model from an unmarshalled object of a named marshalled type.
 */
package com.dorvavia.model;

public interface MarshallingSupport {
	public void unmarshal(Model m, String marshalledTypeName,
			Object unmarshalledObject);
}
