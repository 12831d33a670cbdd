package com.dorvavia.pear.impl;

import com.dorvavia.common.lang.StringUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An Ant task to filter a comma separated list of modules using 
 * another comma separated skip list.
 * Pattern matching is not supported.
 * 
 * 3 parameters are needed : modules, moduleFilter, property.
 *	 		modules = original list of modules
 *			moduleFilter = filter list
 *			property = the name of the property to write the filtered list to
 *			 
 * Example build.xml :
 * 	 <taskdef name="filter" classname="com.dorvavia.pear.impl.ModuleFilter">
 *		<classpath id="taskpath" path="${class.path}"/>
 *	 </taskdef>
 *
 *	 <filter modules="dorvaviaLookup,contentManagement,localSearchClient"
 *	         moduleFilter="dorvaviaLookup,contentManagement"
 *	         property="filteredList"/>
 *
 *	 Here filteredList would be "localSearchClient"
 *
 */


public class ModuleFilter extends Task {
	
    private String modules;
    private String moduleFilter;
    private String property;

    // required setters
    public void setModules(String modules) {
        this.modules = modules;
    }
    public void setModuleFilter(String moduleFilter) {
        this.moduleFilter = moduleFilter;
    }
    public void setProperty(String property) {
        this.property = property;
    }
    /**
     * Do the execution.
     */
    public void execute() throws BuildException {
    	String filtered = filterList();
    	getProject().setProperty(property, filtered);
    }
    
    
    String filterList() {
    	// if list of modules or moduleFilter is empty - return original list of modules 
    	if (StringUtil.isEmpty(modules) ||StringUtil.isEmpty(moduleFilter)){
    		return modules;
    	}

    	String[] originalValues = modules.split(",");
        String[] skipListValues = moduleFilter.split(",");
        
        Set<String> originals = new LinkedHashSet<String>();
        
        for (int i =0; i<originalValues.length;i++){
        	originals.add(originalValues[i].trim());
        }
        
        Set<String> skips = new LinkedHashSet<String>();
        
        for (int i =0; i<skipListValues.length;i++){
        	String val = skipListValues[i].trim();
            // skipping "dispatcher" also skips ROOT.war
        	if ("dispatcher".equals(val)) {
        		skips.addAll(Arrays.asList(new String[]{"ROOT.war"}));
        	}
        	skips.addAll(Arrays.asList(new String[]{val, val+".war", val+".jar"}));
        }
        
        originals.removeAll(skips);
        
        String[] filtered = originals.toArray(new String[0]);
        StringBuffer sb = new StringBuffer();
        for (String f : filtered) {
        	sb.append(f+",");
        }
        if (sb.length()>0) sb.deleteCharAt(sb.length()-1); 	
    	
        return sb.toString();
    }

    
}
