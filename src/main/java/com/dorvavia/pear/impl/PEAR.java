/*
 * Ant task container that reads an application deployment descriptor and publishes parts of it as
 * project properties before running its nested tasks. Nested DTD elements map public ids to local
 * locations, and these are passed to ApplicationDescriptor along with the appxml stream. The task
 * sets the prefixed display-name and description properties, and a module.list when at least one
 * module archive matches the optional type filter. Because the properties are set before the
 * nested tasks run, those tasks can use them. Any failure is turned into a BuildException.
 */
package com.dorvavia.pear.impl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.types.DTDLocation;

public class PEAR extends Task implements TaskContainer {

    private File appXML;

    private String prefix;

    private String type;
    
    private ArrayList dtdLocations;

    public PEAR()
    {
        super();
        dtdLocations = new ArrayList();
    }
    
    /**
     * Set the prefix to use for the properties.
     */
    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    public void setAppxml(File appXML)
    {
        this.appXML = appXML;
    }
    
    /**
     * Called by Ant for each nested dtd element; the returned object is filled in by Ant after
     * being added, which is why the list keeps the reference.
     */
    public DTDLocation createDTD()
    {
        DTDLocation dtdLocation = new DTDLocation();
        dtdLocations.add(dtdLocation);
        return dtdLocation;
    }

    private final List _tasks = new ArrayList();    
    
    /**
     * Nested tasks are only collected here; they run in execute, after the properties are set.
     */
    public void addTask(Task task) {
        _tasks.add(task);
    }
    
    public void execute()
        throws BuildException
    {
        try {
            Iterator locs = dtdLocations.iterator();

            HashMap dtds = new HashMap();
            while (locs.hasNext()) {
                DTDLocation dtdLocation = (DTDLocation) locs.next();

                // A repeated public id replaces the earlier location, so the last DTD entry for an
                // id wins.
                dtds.put(dtdLocation.getPublicId(), dtdLocation.getLocation());
            }
            
            FileInputStream f = new FileInputStream(appXML);
            ApplicationDescriptor appDesc = new ApplicationDescriptor(f, dtds);
        
            // The prefix is normalised in place: with no prefix it is "ear.", and "app" becomes
            // "app.", giving for example "app.display-name".
            if (prefix == null)
                prefix = "ear.";
            if (!prefix.endsWith("."))
                prefix = prefix + ".";
                
            project.setProperty(prefix + "display-name", 
                appDesc.getDisplayName());
            project.setProperty(prefix + "description",
                appDesc.getDescription());
                
            ArrayList archs = new ArrayList();
            Iterator modules = appDesc.getModules();
            while (modules.hasNext()) {
                ApplicationDescriptor.AppModule module =
                    (ApplicationDescriptor.AppModule) modules.next();
                String arch = module.getArchive();
                // With a type set, only modules whose getType equals it exactly are listed; with
                // no type, every module's archive is listed.
                if (type != null) {
                    if (type.equals(module.getType()))
                        archs.add(arch);
                } else {
                    archs.add(arch);
                }
            }
            // When nothing matches, module.list is not set at all rather than set to an empty
            // string.
            if (archs.size() > 0) {
                project.setProperty(prefix + "module.list", 
                    makeList(archs));
            }
            
            for (Iterator i = _tasks.iterator(); i.hasNext(); ) {
                Task t = (Task) i.next();
                
                t.perform();
            }
        } catch (Exception e) {
            // Only the cause's message is carried into the BuildException, including for failures
            // in the nested tasks.
            throw new BuildException("Error reading application DD: " + e.getMessage());
        }
    }
    
    /**
     * Joins with comma plus space, so [a.war, b.jar] gives "a.war, b.jar"; ModuleFilter trims each
     * entry after splitting on commas, so it accepts this format.
     */
    private String makeList(List list)
    {
        StringBuffer strList = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (strList.length() > 0)
                strList.append(", ");
            
            strList.append(list.get(i));
        }
        return strList.toString();
    }
}
