/*
 * Holds one index mapping read from content: a field map from the "mapping" component and an
 * optional Relater built from the class name in the "relater" component. Both are set up in
 * initSelf, and failures are logged instead of thrown. A failure leaves an empty mapping or a null
 * relater.
 */
package com.dorvavia.indexer.config;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ReadOnlyComponentMap;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.common.logging.LogUtil;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexMappingPolicy extends ContentPolicy {

    private static final Logger LOG = LogUtil.getLog();

    private Map<String, String> mapping;
    private Relater relater;
    
    
    @Override
    protected void initSelf() {
        try {
            mapping = new ReadOnlyComponentMap(getContentUnwrapped(), "mapping");
        } catch (CMException e) {
            LOG.log(Level.SEVERE, "Unable to look up mapping on " +
                    getContentId().getContentIdString(), e);
            // Empty fallback, so getMapping never returns null after initSelf.
            mapping = Collections.emptyMap();
        }
        
        try {
            String relaterClassName = getComponent("relater", "className");
            
            if (relaterClassName != null) {
                // Uses the context class loader and a no-argument constructor; any failure,
                // including a failed cast, leaves the relater null.
                relater = (Relater) Class.forName(relaterClassName, true,
                        Thread.currentThread().getContextClassLoader()
                ).newInstance();
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Couldn't create related content provider", e);
        }
    }
    
    public Map<String, String> getMapping() {
        return mapping;
    }

    public Relater getRelater() {
        return relater;
    }
    
}
