/*
 * Adds plugin data to the local model after the base controller's population. It looks for the
 * plugin referred to by an output template: first the one held in an internal controller context,
 * then the one the content's policy uses for the current mode. When a plugin is found, its strings
 * for the site's locale go into the local model as "localized" and its files content reference as
 * "filesContentId". CMExceptions from the lookup are logged, and the base population stays in
 * place.
 */
package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.plugin.PluginPolicy;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.dispatcher.ControllerContextInternal;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.model.context.SiteScope;
import com.dorvavia.siteengine.mvc.RenderControllerBase;
import com.dorvavia.siteengine.resource.MapWrapper;
import com.dorvavia.siteengine.resource.RecursiveMapWrapper;

import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The system's implementation of RenderController. Besides the behaviour of
 * {@link RenderControllerBase}, it puts the localized strings and the files
 * content id of the referred plugin into the local model.
 */
public class RenderControllerSystem extends RenderControllerBase {
	private static final String PLUGIN_LOCALIZED_STRINGS_MODEL_NAME = "localized";
	private static final String PLUGIN_FILES_CONTENTID_MODEL_NAME = "filesContentId";
	
    private static final Logger LOG = LogUtil.getLog();

    @Override
    public void populateModelBeforeCacheKey(RenderRequest request, TopModel topModel, ControllerContext context) {

        // Base population runs first and is not undone if the plugin lookup fails.
        super.populateModelBeforeCacheKey(request, topModel, context);

        try {
			PolicyCMServer policyCMServer = getPolicyCMServer(context);
			PluginPolicy pluginPolicy = getPluginPolicy(context, policyCMServer);

			//HasPluginPolicy.
        	if (pluginPolicy != null) {
        		// When no plugin is found, neither entry is written, so templates may see both
        		// absent.
        		setLocalizedStringsInModel(topModel, request, policyCMServer, pluginPolicy);
        		setPluginFilesContentIdInModel(topModel, policyCMServer, pluginPolicy);
        	}
		} catch (CMException e) {
			LOG.log(Level.WARNING, "Error when populating model.", e);
		}
    }
    
	/**
	 * Protected so subclasses can supply another CM server. By default it is taken from the CM
	 * client of the context.
	 */
	protected PolicyCMServer getPolicyCMServer(ControllerContext context) {
		return getCmClient(context).getPolicyCMServer();
	}

	private void setLocalizedStringsInModel(TopModel topModel, RenderRequest request, PolicyCMServer policyCMServer, PluginPolicy pluginPolicy) throws CMException {
		
    	Locale locale = getLocale(topModel, request);
    	Properties localizedProperties = pluginPolicy.getLocalizedStrings(locale);
        MapWrapper wrappedStrings = new RecursiveMapWrapper(localizedProperties);
        ModelPathUtil.set(topModel.getLocal(), PLUGIN_LOCALIZED_STRINGS_MODEL_NAME, wrappedStrings);
	}

	/**
	 * The site's resource locale wins. With no site, or a site whose resources give a null locale,
	 * the JVM default is used; a JVM running with en_US yields en_US.
	 */
	private Locale getLocale(TopModel topModel, RenderRequest request) {
		Locale locale = null;
    	
    	SiteScope site = topModel.getContext().getSite();

    	if (site != null) {
    		locale = site.getBean().getResources().getLocale();
    	}
    	
    	if (locale == null) {
    		locale = Locale.getDefault();
    	}
    	
		return locale;
	}

	private void setPluginFilesContentIdInModel(TopModel topModel, PolicyCMServer policyCMServer, PluginPolicy pluginPolicy) throws CMException {
        // Reads the reference named by "plugin" and "files" on the plugin policy.
        ContentId pluginFilesContentId =
        		pluginPolicy.getContentReference("plugin", "files");

		ModelPathUtil.set(topModel.getLocal(), PLUGIN_FILES_CONTENTID_MODEL_NAME, pluginFilesContentId);
	}

	private PluginPolicy getPluginPolicy(ControllerContext context, PolicyCMServer policyCMServer) throws CMException {
		// The template from the internal context takes precedence. The content model is consulted
		// only when that lookup yields null.
		PluginPolicy pluginPolicy = getPluginPolicyFromOutputTemplate(context, policyCMServer);
		
		if (pluginPolicy != null)
		{
			return pluginPolicy;
		}
		
		pluginPolicy = getPluginPolicyFromContentModel(context, policyCMServer);
		
		return pluginPolicy;
	}

	private PluginPolicy getPluginPolicyFromContentModel(ControllerContext context, PolicyCMServer policyCMServer) throws CMException {
        Model model = context.getContentModel();

        if(model != null) {

	        // The content's policy is expected under the "_data" attribute. Any other value, or
	        // none, yields no plugin.
	        Object data = model.getAttribute("_data");
	        
	        if(data instanceof Policy) {
	                Policy rootPolicy = (Policy) data;
	
	                // The current context's mode chooses which of the content's output templates
	                // is inspected.
	                OutputTemplate outputTemplate = rootPolicy.getOutputTemplate(context.getMode());
	                
	                if(outputTemplate != null) {
	                
	                    		return PluginPolicy.getReferredPluginPolicy(outputTemplate, policyCMServer);
	                }
	        }
        }
		return null;
	}

	private PluginPolicy getPluginPolicyFromOutputTemplate(ControllerContext context, PolicyCMServer policyCMServer) throws CMException {
		// Only internal contexts expose an output template here; any other context yields null.
		if (context instanceof ControllerContextInternal)
		{
			ControllerContextInternal internalContext = (ControllerContextInternal)context;
			OutputTemplate outputTemplate = internalContext.getOutputTemplate();
	
			if (outputTemplate != null)
			{
				return PluginPolicy.getReferredPluginPolicy(outputTemplate, policyCMServer);
			}
		}
		
		return null;
	}
}
