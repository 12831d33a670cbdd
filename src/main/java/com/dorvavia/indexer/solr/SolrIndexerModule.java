/*
 * Builds the Solr indexer component from the modules it is given and adds it to the application.
 * It takes connection properties and the CM client from the matching modules, creates a
 * SolrIndexer with that client, and applies the connection properties to it. It then registers the
 * component with a new-style application.
 */
package com.dorvavia.indexer.solr;

import com.dorvavia.application.Application;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.PEARConnectionProperties;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

public class SolrIndexerModule {
   private ConnectionProperties connectionProperties;
   private CmClient solrCmClient;
   private SolrIndexer solrIndexerApplicationComponent;
   
   public SolrIndexerModule(ConfigRead config, Object[] modules) throws IllegalArgumentException, IllegalApplicationStateException, ConnectionPropertiesConfigurationException {
      // A single module may supply both dependencies. If several modules supply the same one, the
      // last one in the array wins.
      for (Object module : modules) {
         if (module instanceof PEARConnectionProperties) {
            this.connectionProperties = (((PEARConnectionProperties) module).getConnectionProperties());
         }
         if (module instanceof CmClientProvider) {
            this.solrCmClient = (((CmClientProvider) module).getCmClient());
         }
      }
      // Connection properties are required. The CM client is not checked here, so it can remain
      // null and is passed on as it is.
      if (this.connectionProperties == null) {
         throw new ConfigReadException("Didn't find connection properties dependency");
      }
      this.solrIndexerApplicationComponent = new SolrIndexer(solrCmClient);
      // This runs before the component is added to the application. setSolrServerUrl accepts a URL
      // only while the component's state is new.
      this.solrIndexerApplicationComponent.readConnectionProperties(this.connectionProperties);
      Application application = ApplicationFactory.getNewStyleApplication();
      application.addApplicationComponent(this.solrIndexerApplicationComponent);
   }

   public String getName() {
      return this.solrIndexerApplicationComponent.getCompoundName();
   }
}
