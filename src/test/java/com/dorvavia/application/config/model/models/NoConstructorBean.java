/*
 * SimpleBean subclass whose only constructor takes one argument and ignores it, so haha always
 * starts as "haha".
 */
package com.dorvavia.application.config.model.models;

public class NoConstructorBean extends SimpleBean {
	private String haha = "haha";

	public NoConstructorBean(String haha) {
		
	}

	public String getHaha() {
		return haha;
	}

	public void setHaha(String haha) {
		this.haha = haha;
	}
}
