/*
 * Holds one content item read from bootstrap XML: its major and external id, which are fixed at
 * construction, an optional security parent and input template id, and ordered lists of component
 * and reference values. The add methods return this so calls can be chained, and the getters hand
 * out the live lists.
 */
package com.dorvavia.cm.xml.parsing.impl.bootstrap;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents bootstrap content
 *
 */
public class BootstrapContent {
	private String major = null;
	private String externalid = null;
	
	private String securityParentId = null;
	private String inputTemplateId = null;
	/**
	 * Entries stay in insertion order; the importer applies them in that order.
	 */
	private List<BootstrapValue> components = new ArrayList<BootstrapValue>();
	/**
	 * Each reference value is an external id that the importer later resolves to a content id.
	 */
	private List<BootstrapValue> references = new ArrayList<BootstrapValue>();
	
	public BootstrapContent(String major, String externalid) {
		this.major = major;
		this.externalid = externalid;
	}
	
	public void setSecurityParent(String id) {
		this.securityParentId = id;
	}

	public void setTemplate(String id) {
		this.inputTemplateId = id;
	}
	
	public BootstrapContent addComponent(String group, String name, String value) {
		this.components.add(new BootstrapValue(group, name, value));
		return this;
	}
	
	public BootstrapContent addReference(String group, String name, String value) {
		this.references.add(new BootstrapValue(group, name, value));
		return this;
	}
	
	public String getMajor() {
		return major;
	}

	public String getExternalid() {
		return externalid;
	}

	public String getSecurityParentId() {
		return securityParentId;
	}

	public String getInputTemplateId() {
		return inputTemplateId;
	}

	public List<BootstrapValue> getComponents() {
		return components;
	}

	public List<BootstrapValue> getReferences() {
		return references;
	}
	
}
