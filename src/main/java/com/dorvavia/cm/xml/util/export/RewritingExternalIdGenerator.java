/*
 * Wraps another ExternalIdGenerator and post-processes its result through an exact-match lookup
 * table. Selected IDs are redirected to new targets, while every ID not in the table is returned
 * unchanged.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.common.logging.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class RewritingExternalIdGenerator implements ExternalIdGenerator {

    protected static Logger LOG = LogUtil.getLog();

    Map _mapping = new HashMap();
    
    ExternalIdGenerator _generator;
    
    public void setExternalIdGenerator(ExternalIdGenerator generator) {
        _generator = generator;
    }
    
    public void addMapping(String source, String target) {
        _mapping.put(source, target);
    }
    
    public String generateExternalId(ContentRead content) {
        // setExternalIdGenerator must have been called first, because the delegate is always
        // consulted before the mapping.
        String externalId = _generator.generateExternalId(content);
        String rewritten = (String) _mapping.get(externalId);

        // Unmapped IDs keep the delegate's value. Calling addMapping again for the same source
        // replaces the earlier target.
        if (rewritten != null) {
            externalId = rewritten;
        }
        
        return externalId;
    }
}
