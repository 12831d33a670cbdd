/*
 * Binds the moderation server's services to fixed instances: the search client and CM client
 * passed in, plus the policy server and user server taken from the CM client.
 */
package com.dorvavia.moderation.servlet;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.search.solr.PostFilteredSearchClient;
import com.dorvavia.user.server.UserServer;

/**
 * Guice module binding the services used by the Moderation Server.
 */
public class ModerationServerModule implements Module {
	private final CmClient _cmClient;
    private final PostFilteredSearchClient _solrSearchClient;

	public ModerationServerModule(CmClient cmClient, PostFilteredSearchClient solrSearchClient){
		_cmClient = cmClient;
        _solrSearchClient = solrSearchClient;
	}
	
	public void configure(Binder binder) {
        binder.bind(PostFilteredSearchClient.class).toInstance(_solrSearchClient);
		binder.bind(CmClient.class).toInstance(_cmClient);
		// These two are read from the CM client when the injector is configured, so a null CM
		// client fails at that point.
		binder.bind(PolicyCMServer.class).toInstance(_cmClient.getPolicyCMServer());
		binder.bind(UserServer.class).toInstance(_cmClient.getUserServer());
	}
}
