/*
 * Named, serializable group of report types, kept in insertion order without duplicates. It is
 * built either empty from a name or from a configuration's "categoryName" and "reportTypes"
 * entries. Package code can merge more types in with addReportTypes and read a cloned set, while
 * listReportTypes iterates the live set.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.pear.config.ConfigRead;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

@SuppressWarnings("unchecked")
public class ViewCategory implements Serializable {

    public static final long serialVersionUID = 1L;
	
    protected static final String CLASS = ViewCategory.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);
    
    LinkedHashSet reportTypes;
    
    String name;

    ViewCategory(String name) {
		if(name == null) {
	    	throw new IllegalArgumentException("Categories can't have null names");
	    }
	    
	    this.name = name;
	    reportTypes = new LinkedHashSet();
	}
    
	public ViewCategory(ConfigRead configuration) {
		name = configuration.getString("categoryName");
		reportTypes = new LinkedHashSet(configuration.getList("reportTypes"));
	}
	
	public String getName() {
		return name;
	}
	
	public Iterator listReportTypes() {
		return reportTypes.iterator();
	}
	
	LinkedHashSet getReportTypes() {
		// The clone is shallow, so callers can add to or remove from the returned set without
		// changing this category, but the elements are shared.
		return (LinkedHashSet) reportTypes.clone();
	}
	
	void addReportTypes(Iterator reportTypeIter) {
		while(reportTypeIter.hasNext()) {
			reportTypes.add(reportTypeIter.next());
		}
	}
	
}
