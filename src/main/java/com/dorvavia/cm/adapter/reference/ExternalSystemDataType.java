package com.dorvavia.cm.adapter.reference;

/**
 * An example class that represents data in the external system.
 */
public class ExternalSystemDataType<T> { 
	private final String _id;
	private final int _version;
	private final T _data;
	/**
	 * Immutable. Id and version together form the key the reference adapter stores it under.
	 */
	public ExternalSystemDataType(String id, int version, T data) {
		_id = id;
		_version = version;
		_data = data;
	}
	public String getId() {
		return _id;
	}
	public int getVersion() {
		return _version;
	}
	public T getData() {
		return _data;
	}
}
