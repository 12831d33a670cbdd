/*
 * Plain bean with one single-valued property and one List property for each of Object, SimpleBean,
 * ExtendsBean and InterfaceBean, plus a CustomListBean property. Each setter stores the given
 * reference and each getter returns it unchanged, so lists are shared with the caller rather than
 * copied. Every field starts null. The declared element types thus range from Object through
 * classes to an interface, and customList is itself a list that carries further properties.
 */
package com.dorvavia.application.config.model.models;

import java.util.List;

public class ExpectBean {
	private Object object;
	private List<Object> objectList;
	
	private SimpleBean simple;
	private List<SimpleBean> simpleList;
	
	private ExtendsBean extend;
	private List<ExtendsBean> extendList;
	
	private InterfaceBean inter;
	private List<InterfaceBean> interList;

	private CustomListBean customList;

	public InterfaceBean getInter() {
		return inter;
	}

	public void setInter(InterfaceBean inter) {
		this.inter = inter;
	}

	public List<InterfaceBean> getInterList() {
		return interList;
	}

	public void setInterList(List<InterfaceBean> interList) {
		this.interList = interList;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public List<Object> getObjectList() {
		return objectList;
	}

	public void setObjectList(List<Object> objectList) {
		this.objectList = objectList;
	}

	public SimpleBean getSimple() {
		return simple;
	}

	public void setSimple(SimpleBean simple) {
		this.simple = simple;
	}

	public List<SimpleBean> getSimpleList() {
		return simpleList;
	}

	public void setSimpleList(List<SimpleBean> simpleList) {
		this.simpleList = simpleList;
	}

	public ExtendsBean getExtend() {
		return extend;
	}

	public void setExtend(ExtendsBean extend) {
		this.extend = extend;
	}

	public List<ExtendsBean> getExtendList() {
		return extendList;
	}

	public void setExtendList(List<ExtendsBean> extendList) {
		this.extendList = extendList;
	}

	public CustomListBean getCustomList() {
		return customList;
	}

	public void setCustomList(CustomListBean customList) {
		this.customList = customList;
	}
	
	
}
