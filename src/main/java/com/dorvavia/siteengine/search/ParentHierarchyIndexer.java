package com.dorvavia.siteengine.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.tree.impl.traversestrategy.SingleParentFetcher;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.SiteRoot;
import com.dorvavia.siteengine.tree.PolicyFetcher;
import com.dorvavia.siteengine.tree.PolicyFetcherFactory;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.Collection;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexes the content ids of the parents of a policy (following single parent
 * chains) into a search document, so that search documents can be grouped by
 * the hierarchy they belong to. Only Page and SiteRoot parents are indexed.
 * Optionally the first Page found is also indexed as the main page.
 * 
 * Once the indexes are in place for these parents, you can search with a query
 * going down the hierarchy, such as
 * 
 * new TermQuery(new Term(ParentHierarchyIndexer.FIELD_PAGE, siteRootId.getContentIdString()));
 */
@PublicApi
public class ParentHierarchyIndexer {


    public final static String FIELD_MAIN_PAGE = "mainPage";
    public final static String FIELD_PAGE = "page";

    PolicyCMServer cmServer = null;
    PolicyFetcher impl;


    private Document document = null;
    private boolean indexMainPage = false;
    private boolean mainPageIndexed = false;


    SingleParentFetcher singleParentFetcher;

    public ParentHierarchyIndexer(PolicyCMServer cmServer, Document document, boolean indexMainPage) {
        this.cmServer = cmServer;
        this.document = document;
        this.indexMainPage = indexMainPage;
        this.singleParentFetcher = new SingleParentFetcher(cmServer);
        this.impl = new PolicyFetcherFactory().createFetcherForSingleParentChains(cmServer);
    }


    public void indexParentHierarchy(ContentId contentId) throws CMException {
        indexParentHierarchy(cmServer.getPolicy(contentId));
    }

    public void indexParentHierarchy(Policy policy) throws CMException {
        Collection<Policy> pageHierarchy = impl.fetch(policy);

        for(Policy page : pageHierarchy) {
            indexCurrent(page);            
        }
    }


    Policy indexCurrent(Policy policy) throws CMException {

        if(indexMainPage && !mainPageIndexed && isPage(policy)) {
            indexMainPage(policy);
            mainPageIndexed = true;
        }

        indexPage(policy);

        return singleParentFetcher.getParentPolicy(policy);
    }

    void indexMainPage(Policy currentPolicy) {
        index(FIELD_MAIN_PAGE, currentPolicy.getContentId());
    }

    void index(String fieldName, ContentId contentId) {
        String contentIdString = contentId.getContentId().getContentIdString();
        if (contentIdString != null) {
            Field[] existingFields = document.getFields(fieldName);
            if (existingFields == null || !fieldValueAlreadyExists(existingFields, contentIdString)){
                Field field = new Field(fieldName, contentIdString, Field.Store.YES, Field.Index.UN_TOKENIZED);
                field.setBoost(1f);
                LuceneDocumentLegacyTranslator.addToDocument(document, field);                
            }
        }
    }

    boolean fieldValueAlreadyExists(Field[] existingFields, String fieldValue){
        for(int i = 0; i < existingFields.length; i++) {
            if (fieldValue.equals(existingFields[i].stringValue())){
                return true;
            }            
        }
        return false;
    }


    void indexPage(Policy currentPolicy) {
        if (isPage(currentPolicy) || isSiteRoot(currentPolicy)) {
            index(FIELD_PAGE, currentPolicy.getContentId());
        }
    }

    private boolean isPage(Policy policy) {
        return policy instanceof Page;
    }

    private boolean isSiteRoot(Policy policy) {
        return policy instanceof SiteRoot;
    }
}
