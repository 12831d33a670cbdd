/*
 * Indexes a publishing queue by walking up its chain of security parents. It adds a "site" field
 * holding the id of the first Site it reaches. The walk stops at the first Site, at a SiteRoot, at
 * content with no security parent, or when a parent repeats.
 */
package com.dorvavia.siteengine.collection.publishingqueue;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.siteengine.structure.Site;
import com.dorvavia.siteengine.structure.SiteRoot;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class PublishingQueueBasePolicy extends ContentPolicy implements DocumentBuilder
{
    /**
     * {@inheritDoc}
     */
    public boolean populateDocument(IndexContext context, Document document,
            Candidate candidate)
    {
       try
       {
           Policy currentPolicy = this;
           ContentId securityParent = null;
           Map referenceMap = new HashMap();
	       do
	       {
	           // Each pass moves one step up the chain. For example, for queue Q with parent P and
	           // grandparent site S, P gets no field, then S adds a site field with S's id and the
	           // loop ends. If the chain reaches content with no parent before any Site, nothing
	           // is added.
	           if ( (securityParent = currentPolicy.getContent().getSecurityParentId()) != null)
	           {
	              // loop check
                  if (referenceMap.containsKey(securityParent))
                  {
       	              return false;
                  }
	                  
	              currentPolicy = this.getCMServer().getPolicy(securityParent);
	              // Visited ids are recorded here so that a parent seen again ends the walk
	              // instead of looping forever.
	              referenceMap.put(currentPolicy.getContentId().getContentId(), null);
	              
	              if (currentPolicy instanceof SiteRoot)
	              {
	                  // A SiteRoot ends the walk with no site field added.
	                  return false;
	              }
	              
	              if(currentPolicy instanceof Site)
	              {
	                  // The field is stored and not tokenized, so the content id string is indexed
	                  // as one exact term.
	                  Field siteField = new Field("site", securityParent.getContentIdString(), Field.Store.YES, Field.Index.UN_TOKENIZED);
	                  siteField.setBoost(1.0f);
	                  LuceneDocumentLegacyTranslator.addToDocument(document, siteField);
	              }
	           }
	           else
	           {
	               return false;
	           }
	        }
	        while (!(currentPolicy instanceof Site));
       }
       catch(CMException e)
       {
          logger.warning("Failed to index content with id " + this.getContentId() + ": " + e.getMessage());
       }
               
       // Every path returns false, including after a CMException is logged. Whether the document
       // was changed depends only on whether a site field was added.
       return false;
    }
}
