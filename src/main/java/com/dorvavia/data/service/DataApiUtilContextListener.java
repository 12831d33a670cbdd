/*
 * When the servlet context starts, this listener prepares the model types used to turn content
 * into JSON or XML. It first registers content id types, site-engine types and data API types on
 * the CM client's shared policy model domain. It then builds a separate policy model domain on top
 * of a base domain backed by the content repository, and registers the same three groups of types
 * on it. That domain and a JSON context built from it are published as servlet context attributes.
 * The JSON context is created last, after every type has been added to the new domain.
 */
package com.dorvavia.data.service;

import com.dorvavia.application.Application;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomain;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.content.integration.AdapterContentId;
import com.dorvavia.content.integration.StringConverterContentIdWithTypeString;
import com.dorvavia.model.ModelDomainWithPersistence;
import com.dorvavia.model.ModelTypeBasic;
import com.dorvavia.model.json.ModelJSONContext;
import com.dorvavia.model.pojo.cm.ModelDomainServiceContentFactory;
import com.dorvavia.siteengine.model.ModelTypeAdderSiteEngine;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * <p>
 * Initialize classes needed for the conversion of content into JSON or XML.
 * A separate model domain is created and used for the XML and JSON conversions.
 * </p><p>
 * Put the resulting model domain and json conversion context into the servlet context.
 * </p>
 */
@PublicApi
public class DataApiUtilContextListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent sce) {
        ServletContext servletContext = sce.getServletContext();
        Application application = ApplicationServletUtil.getApplication(servletContext);

        // The component registered as "cm_client" is cast directly, so it must be a CmClient.
        CmClient cmClient = (CmClient) application.getApplicationComponent("cm_client");

        ModelTypeAdderSiteEngine siteEngineModelTypeAdder = new ModelTypeAdderSiteEngine();
        ModelTypeAdder dataApiModelTypeAdder = new ModelTypeAdder();

        // The content id types are registered with a null type name before the two adders run on
        // the shared domain.
        addAllContentIdModelTypes(cmClient.getPolicyModelDomain());

        siteEngineModelTypeAdder.addModelTypes(cmClient.getPolicyModelDomain(), false);
        dataApiModelTypeAdder.addModelTypes(cmClient.getPolicyModelDomain());

        ModelDomainWithPersistence dataApiModelDomainService =
            ModelDomainServiceContentFactory.createModelDomain("Data API base domain", cmClient.getContentRepository(), false);

        PolicyCMServerModelDomain dataApiModelDomain = new PolicyCMServerModelDomain(cmClient.getPolicyCMServer(),
                "Data API Domain", true, 1024);
        addAllContentIdModelTypes(dataApiModelDomain);
        dataApiModelDomain.setUnderlyingDomain(dataApiModelDomainService);

        servletContext.setAttribute(ContextParams.MODEL_DOMAIN_ATTRIBUTE_NAME, dataApiModelDomain);

        siteEngineModelTypeAdder.addModelTypes(dataApiModelDomain, false);
        dataApiModelTypeAdder.addModelTypes(dataApiModelDomain);

        ModelJSONContext modelJSONContext = ModelJSONContext.create(dataApiModelDomain);

        servletContext.setAttribute(ContextParams.MODEL_JSON_CONTEXT_ATTRIBUTE_NAME, modelJSONContext);
    }

    private void addAllContentIdModelTypes(PolicyModelDomain modelDomain) {
        modelDomain.addModelType(new ModelTypeBasic(modelDomain, null, ContentId.class,
            new StringConverterContentIdWithTypeString()));
        modelDomain.addModelType(new ModelTypeBasic(modelDomain, null, ExternalContentId.class,
            new StringConverterContentIdWithTypeString()));
        modelDomain.addModelType(new ModelTypeBasic(modelDomain, null, AdapterContentId.class,
            new StringConverterContentIdWithTypeString()));
        modelDomain.addModelType(new ModelTypeBasic(modelDomain, null, VersionedContentId.class,
            new StringConverterContentIdWithTypeString()));
    }

    /**
     * Nothing is undone on shutdown, and both attributes stay set on the context.
     */
    public void contextDestroyed(ServletContextEvent sce) {
    }

}
