/*
 * Reads unified content settings from a configuration content item's child policies and the CM
 * server: the default input template per content type, the default major, the calling user's
 * default security parent, and the content factory to use. Template lookup by representation reads
 * the Name annotation from the representation's interfaces and delegates to the lookup by content
 * type, which subclasses can override.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.unified.content.DefaultContentFactory;
import com.dorvavia.unified.content.RepresentationApplicationFailedException;
import com.dorvavia.unified.content.UnifiedContentConfig;
import com.dorvavia.unified.content.UnifiedContentFactory;
import com.dorvavia.user.server.Caller;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UnifiedContentConfigPolicy extends ContentPolicy implements UnifiedContentConfig {

	private static final Logger logger = LogUtil.getLog();

        @Override
        public InputTemplate getDefaultInputTemplate(String contentType) {
                InputTemplate inputTemplate = null;
                try {
                	// The child is named "defaultInputTemplate." plus the content type, e.g.
                	// "defaultInputTemplate.audio" for "audio"; its value is an external id
                	// resolved to the template policy.
                	SingleValued defaultInputTemplate = (SingleValued) getChildPolicy("defaultInputTemplate." + contentType);
			// This IllegalArgumentException is not a CMException, so it escapes the catch below
			// unlogged, while CM lookup errors are logged as severe and rethrown unchecked.
			if (defaultInputTemplate == null)
				throw new IllegalArgumentException("No template for content type: " + contentType);

			String value = defaultInputTemplate.getValue();                        
			ExternalContentId externalContentId = new ExternalContentId(value);
                        Policy policy = this.getCMServer().getPolicy(externalContentId);
                        inputTemplate = (InputTemplate) policy;
                } catch (CMException e) {
                        String message = "Failed to resolve the default input template in the Unified Content Config. Please check the configuration.";
        				logger.log(Level.SEVERE, message, e);
                        throw new CMRuntimeException(message, e);
                }
                return inputTemplate;
        }

        @Override
        public int getDefaultMajor() {
                try {
                        // The default major is always looked up by the fixed name Article,
                        // whatever the content type.
                        return this.getCMServer().getMajorByName("Article");
                } catch (CMException e) {
                        throw new CMRuntimeException(e);
                }
        }

        @Override
        public ContentId getDefaultSecurityParent() {
                // The current caller's principal id string is used as an external content id, and
                // the security parent of that content becomes the default.
                Caller currentCaller = this.getCMServer().getCurrentCaller();
                String principalIdString = currentCaller.getUserId()
                                .getPrincipalIdString();
                ExternalContentId externalContentId = new ExternalContentId(
                                principalIdString);
                             
                ContentId securityParentContentId = null;
                
                try {
					ContentRead content = this.getCMServer().getContent(externalContentId);
					securityParentContentId = content.getSecurityParentId();
				} catch (CMException e) {
					throw new CMRuntimeException(e);
				}
                
                return securityParentContentId;
        }

		@Override
		public UnifiedContentFactory getUnifiedContentFactory() {

			UnifiedContentFactory unifiedContentFactory = null;
			try{

				// Falls back to DefaultContentFactory when the child is absent, its value is
				// empty, or loading, instantiating or casting the named class throws; the class is
				// loaded and initialized through the thread's context class loader and needs an
				// accessible no-argument constructor.
				SingleValued factoryNameVal = (SingleValued) getChildPolicy("contentFactoryClassName");
				if (factoryNameVal == null){
					unifiedContentFactory = new DefaultContentFactory();	
					return unifiedContentFactory;
				}else{
					String className = factoryNameVal.getValue();
					if (StringUtil.isEmpty(className)){
						unifiedContentFactory = new DefaultContentFactory();	
						return unifiedContentFactory;
					}
					Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
					unifiedContentFactory = (UnifiedContentFactory)clazz.newInstance();
					return unifiedContentFactory;
				}

			}
			catch(Exception e){

				logger.log(Level.WARNING, "Could not create UnifiedContentFactory using configuration, using default", e );
				unifiedContentFactory = new DefaultContentFactory();	
				return unifiedContentFactory;

			}
		}

		@Override
		public InputTemplate getDefaultInputTemplate(Object representation) {
			
			// Only interfaces declared directly by the representation's own class are checked, in
			// declaration order, and the first carrying Name wins; interfaces inherited through a
			// superclass are not seen.
			for (Class<?> interfaceType : representation.getClass().getInterfaces()) {
				if (interfaceType.isAnnotationPresent(Name.class)) {
					return getDefaultInputTemplate(interfaceType.getAnnotation(Name.class).value());
				}
			}
			
			RepresentationApplicationFailedException exception = new RepresentationApplicationFailedException("unkown representation type: " + representation.getClass());
			throw exception;
		}
}
