/*
 * Supplies the Guice bindings the metadata REST service injects: the policy CM server and user
 * server taken from the CM client, the text-mining client, the Solr server and the "requireAuth"
 * flag. GuiceProviderMetadataService builds it once with values read from the servlet context.
 * Each binding is to a single instance obtained when configure runs.
 */
package com.dorvavia.metadata.service;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.search.solr.SolrSearchClient;
import com.dorvavia.textmining.TextMiningClient;
import com.dorvavia.user.server.UserServer;

import org.apache.solr.client.solrj.SolrServer;

public class MetadataServiceModule implements Module {
    private final CmClient cmClient;
	private final TextMiningClient textMiningClient;
	private final boolean requireAccessChecks;
	private final SolrSearchClient solrClient;
    
    public MetadataServiceModule(CmClient cmClient, TextMiningClient textMiningClient, SolrSearchClient solrClient, boolean requireAccessChecks) {
        this.cmClient = cmClient;
		this.textMiningClient = textMiningClient;
		this.requireAccessChecks = requireAccessChecks;
		this.solrClient = solrClient;
    }

    @Override
    public void configure(Binder binder) {
        // Fetched once from the CM client while configuring, so every injection point shares this
        // one server instance.
        binder.bind(PolicyCMServer.class).toInstance(cmClient.getPolicyCMServer());
        binder.bind(TextMiningClient.class).toInstance(textMiningClient);
        binder.bind(UserServer.class).toInstance(cmClient.getUserServer());
        // The name must match the @Named("requireAuth") field in MetadataResource, and
        // GuiceProviderMetadataService looks it up under that key.
        binder.bindConstant().annotatedWith(Names.named("requireAuth")).to(requireAccessChecks);
		// Exposes the Solr server held by the Solr client, which MetadataResource uses for
		// completion facet queries.
		binder.bind(SolrServer.class).toInstance( solrClient.getSolrServer());
    }
}
