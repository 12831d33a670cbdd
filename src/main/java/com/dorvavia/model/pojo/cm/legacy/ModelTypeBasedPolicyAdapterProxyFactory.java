/*
 * Builds a model-backed policy for a set of contents by looking up the model type stored in the
 * last content and reading two kinds of static attributes from it. "defaultInputTemplate" gives
 * the external id of the input template, and each "defaultOutputTemplate_<mode>" attribute gives
 * the external id of the output template for that mode. The chosen input template and the mode map
 * are then passed to PolicyAdapterProxyFactory, which creates the policy. While the type is looked
 * up, the pojo manager's caller is set to the current CM caller and cleared again in a finally
 * block.
 */
package com.dorvavia.model.pojo.cm.legacy;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyProxyFactory;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.model.pojo.impl.PojoStoreUtilImpl;
import com.dorvavia.model.storage.legacy.ModelStoreInContent;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Creates a model based policy (backed by a Model), taking the default
 * input and output templates from the type of the model stored in the content.
 *
 */
public class ModelTypeBasedPolicyAdapterProxyFactory implements PolicyProxyFactory {
    /**
     * The mode is what follows this prefix; for example "defaultOutputTemplate_web" maps mode
     * "web" to that attribute's value.
     */
    private static final String OUTPUT_TEMPLATE_PREFIX = "defaultOutputTemplate_";
    
    private static final Logger LOG = LogUtil.getLog();

    @Override
    public Policy createPolicy(String name, Content[] contents,
            InputTemplate inputTemplate, Policy parentPolicy,
            PolicyCMServer cmServer) throws CMException {

        // Starts as the template passed in and is replaced only when the model type names one and
        // the lookup succeeds.
        InputTemplate it = inputTemplate;
        
        // Stays null when there are no contents, so the policy is then created with a null mode
        // map.
        Map<String,String> outputTemplates = null;
        
        // With an empty contents array no model type is read and the passed input template is used
        // as is.
        if(contents.length > 0) {
            ModelType modelType = getModelType(contents, cmServer);
            
            String inputTemplateExtId = (String) modelType.getStaticAttribute("defaultInputTemplate");
            
            String[] attributeNames = modelType.getAttributeNames();
            
            outputTemplates = new HashMap<String, String>();

            for(String attribute : attributeNames) {
                
                if(attribute.startsWith(OUTPUT_TEMPLATE_PREFIX)) {
                    // Strips the prefix by its length; a later attribute with the same mode would
                    // overwrite the earlier entry in the map.
                    outputTemplates.put(attribute.substring(OUTPUT_TEMPLATE_PREFIX.length()), 
                            (String) modelType.getStaticAttribute(attribute));
                }
            }
            
            if(inputTemplateExtId != null) {
                
                try {
                    // Resolves the external id to a policy and casts it to InputTemplate; a policy
                    // of another kind raises ClassCastException.
                    it = (InputTemplate) cmServer.getPolicy(new ExternalContentId(inputTemplateExtId));
                } catch (ContentOperationFailedException e1) {
                    // Only a failed lookup is tolerated: it is logged with the first content's id
                    // and the passed input template is kept.
                    LOG.warning("Did not find input template ('" + inputTemplateExtId + "') for content " + 
                            contents[0].getContentId().getContentIdString());                
                }
            }
        }
        
        return new PolicyAdapterProxyFactory().createPolicy(name, contents, it,
            outputTemplates, parentPolicy, cmServer);
    }

    /**
     * Reads the type from the last content, the same one PolicyAdapterImpl.getContent returns,
     * using an empty path for both the store and the lookup.
     */
    private ModelType getModelType(Content[] contents, PolicyCMServer cmServer) {
        PojoStoreUtilImpl<?> storeUtil = new PojoStoreUtilImpl();

        ModelDomain modelDomain = getModelDomain(cmServer);

        try {
        ModelType modelType = storeUtil.getTypeOfStoredModel(
                "",
                new ModelStoreInContent(contents[contents.length - 1], ""),
                modelDomain);
        return modelType;
        } finally {
            releaseModelDomain(cmServer);
        }
    }

    private void releaseModelDomain(PolicyCMServer cmServer) {
        // Requires the CM server to also be a CmClientProvider; otherwise the cast throws
        // ClassCastException.
        CmClient cmClient = ((CmClientProvider) cmServer).getCmClient();
        PojoManager pojoManager = cmClient.getPojoManager();
        pojoManager.setCaller(null);
    }

    private ModelDomain getModelDomain(PolicyCMServer cmServer) {
        CmClient cmClient = ((CmClientProvider) cmServer).getCmClient();
        PojoManager pojoManager = cmClient.getPojoManager();
        // The caller must be set before getModelDomain so that domain access runs as the current
        // CM caller; releaseModelDomain undoes it.
        pojoManager.setCaller(ServiceUtil.convertCaller(cmServer.getCurrentCaller()));
        return pojoManager.getModelDomain();
    }
}
