/*
 * Holds one ENUM value behind getEnum and setEnum; it starts as FIRST, and null can be set.
 */
package com.dorvavia.application.config.model.models;

public class EnumBean {
	public enum ENUM {
		FIRST,
		SECOND
	}
		
	private ENUM _enum = ENUM.FIRST;

	public void setEnum(ENUM _enum) {
		this._enum = _enum;
	}
	
	public ENUM getEnum() {
		return _enum;
	}
	
}
