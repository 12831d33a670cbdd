/*
 * Records, for one import id, each imported entry name with its MD5 checksum so that unchanged jar
 * entries can be skipped on a later import. The record is loaded from the "imported" component
 * group of the content whose external id is the import id, and it is written back to that group by
 * store. The import code asks hasChanged before importing a manifest-listed entry, calls imported
 * after importing it, and calls store once at the end.
 */
package com.dorvavia.cm.xml.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.HashMap;
import java.util.Map;

public class ImportedFiles {

    private final static String GROUP = "imported";

    /**
     * Used only by store; the constructor reads through the cmServer argument directly.
     */
    private PolicyCMServer server;
    private HashMap<String,String> imports;
    private final String importHistoryIdString;
    private boolean changed = false;
    
    public ImportedFiles(PolicyCMServer cmServer, String importId) throws CMException {
        
        this.server = cmServer;
        this.importHistoryIdString = importId;
        this.imports = new HashMap<String,String>();
        
        ContentRead content;
        try {
            // When the content does not exist yet, the catch below leaves imports empty, so
            // hasChanged reports every entry as changed.
            content = cmServer.getContent(new ExternalContentId(importId));

            String[] importedComponents = content.getComponentNames(GROUP);

            
            for (String imported : importedComponents) {
                this.imports.put(imported, content.getComponent(GROUP, imported));
            }
        } catch (ContentOperationFailedException e) {
            // no import content available
        }        
    }
    
    
    public String getImportHistoryId() {
        return importHistoryIdString;
    }


    /**
     * Unknown names count as changed, so a checksum is only trusted once it has been recorded.
     * Example: stored "a1" and given "a1" returns false; given "b2" returns true.
     */
    public boolean hasChanged(String name, String md5)
    {
        String lastmd5 = this.imports.get(name);
        if(lastmd5 == null)
        {
            return true;
        }
        return !lastmd5.equals(md5);
    }
    
    
    public void imported(String name, String md5)
    {
        this.imports.put(name, md5);
        // Marks the record dirty so that store writes it; without any call here store does
        // nothing.
        this.changed = true;
    }

    
    public void store() throws CMException {
        if(!this.changed)
        {
            return;
        }

        Policy policy;
        try {
            // Tries to add a new version to the existing history content first; if it cannot be
            // resolved, new content is created and tagged with the import id so the next load
            // finds it.
            VersionedContentId id = server.translateSymbolicContentId(new ExternalContentId(importHistoryIdString));
            policy = server.createContentVersion(id);
        } catch (ContentOperationFailedException e) {
            policy = server.createContent(3, null);
            
            policy.getContent().setExternalId(importHistoryIdString);
        }
        
        // The flag lets the finally block abort the open version whenever setting a component or
        // committing throws.
        boolean success = false;
        
        try {
            
            Content content = policy.getContent();
                        
            for (Map.Entry<String,String> entry : imports.entrySet()) {
                content.setComponent(GROUP, entry.getKey(), entry.getValue());
            }
            
            server.commitContent(policy);
           
            success = true;
        } finally {
            if (!success) {
                server.abortContent(policy);
            }
        }
    }
}
