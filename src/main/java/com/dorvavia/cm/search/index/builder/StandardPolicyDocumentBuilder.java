/*
 * Builds index fields from a content's policy tree. It fetches the candidate's policy and walks it
 * and its child policies depth first. A policy that is itself a DocumentBuilder fills in its own
 * fields and can skip its subtree by returning true. A SingleValued policy becomes at most one
 * field, controlled by its input template parameters. Other policies only pass the walk on to
 * their children. A ContentOperationFailedException while fetching the top policy becomes
 * NoSuchContentExeption; errors inside the walk are logged at the level where they occur.
 */
package com.dorvavia.cm.search.index.builder;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * DocumentBuilder that builds from a policy.
 * <ul>
 * <li>Any policy implementing {@link DocumentBuilder} has responsibility for filling in its
 * fields.</li>
 * <li>A <code>SingleValued</code> policy can do field mapping based on its input template
 * parameters (populateIndex, indexField, storeField, tokenizeField, fieldBoost, fieldName).</li>
 * <li>Child policies are processed recursively.</li>
 * </ul>
 */
@PublicApi
public class StandardPolicyDocumentBuilder implements DocumentBuilder {
    protected final static String CLASS = StandardPolicyDocumentBuilder.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Returns false whatever the delegating policies returned; their return value only prunes the
     * recursion.
     */
    public boolean populateDocument(IndexContext indexContext, Document document,
            Candidate candidate) {
        try {
            PolicyCMServer policyCMServer = indexContext.getCMServer();

            Policy policy = policyCMServer.getPolicy(candidate.getId());

            populateFromPolicy(indexContext, document, policy, candidate);
        } catch (ContentOperationFailedException e) {
            // The exception is rethrown from the catch clause, so the generic handler below does
            // not catch it. Because populateDocument declares no checked exceptions, it must be
            // unchecked.
            throw new NoSuchContentExeption(candidate.getId(), e);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "populateDocument",
                    "Could not populate document parameter ", e);
        }

        return false;
    }

    /**
     * The same document and candidate are passed to every level. Each call catches its own
     * exceptions, so a failing child is logged and its siblings are still visited. A failure in
     * this level's own child loop stops the remaining children of this level.
     */
    private void populateFromPolicy(IndexContext indexContext, Document document,
            Policy policy, Candidate candidate) {
        try {
            if (policy instanceof DocumentBuilder) {
                // The check compares the logger's own configured level. A logger whose level is
                // inherited, where getLevel returns null, skips these FINEST messages.
                if (logger.getLevel() == Level.FINEST) {
                    logger.logp(Level.FINEST, CLASS, "populateFromPolicy", "Policy  " + policy + " for candidate " + candidate + " implements DocumentBuilder, delegating. Field controlled indexing omitted");
                }
                
                boolean interupt = ((DocumentBuilder) policy).populateDocument(indexContext,
                        document, candidate);
                
                // Returning true skips only this policy's children; its siblings and the top-level
                // result are unaffected. The else-if means field-controlled indexing never applies
                // to a policy that is a DocumentBuilder.
                if (interupt) {
                    return;
                }
            }
            else if (policy instanceof SingleValued) {
            	// populateIndex defaults to false, so a SingleValued policy without that parameter
            	// adds no field of its own but still has its children visited.
            	boolean doIndex =  PolicyUtil.getParameterAsBoolean("populateIndex", false, policy);
            	
            	if (logger.getLevel() == Level.FINEST) {
                    logger.logp(Level.FINEST, CLASS, "populateFromPolicy", "Policy  " + policy + " for candidate " + candidate + " implements SingleValued. Checking for field controlled indexing. doIndex=" + doIndex);
                }
            	
            	if (doIndex) {
                    boolean index =  PolicyUtil.getParameterAsBoolean("indexField",
                            true, policy);
                    
                	boolean store =  PolicyUtil.getParameterAsBoolean("storeField",
                        false, policy);
                	
                	// Defaults are index true and store false. If both are set false, no field is
                	// made, because Lucene rejects a field that is neither stored nor indexed.
                	if (index || store) {
                        boolean tokenize =  PolicyUtil.getParameterAsBoolean("tokenizeField",
                                true, policy);
                        
                    	float boost =  PolicyUtil.getParameterAsFloat("fieldBoost",
            										1.0f, policy);
                    	
                    	// Defaults to "text", so mapped values join the general full-text field
                    	// unless a name is configured.
                    	String fieldName = PolicyUtil.getParameter(
                                                   "fieldName",
                                                   "text", policy);
                    			
                    	String field = ((SingleValued) policy).getValue();
        
                    	if (field != null) {
                    		// Example: with only populateIndex=true, the field is "text",
                    		// Store.NO, Index.TOKENIZED, boost 1.0. With storeField=true and
                    		// indexField=false, it becomes Store.YES with Index.NO, and
                    		// tokenizeField no longer matters.
                    		Field.Store fieldStore = store ? Field.Store.YES : Field.Store.NO;
                    		Field.Index fieldIndex = index ?
                    				(tokenize ? Field.Index.TOKENIZED : Field.Index.UN_TOKENIZED) :
                    				Field.Index.NO;
                
                    		Field f = new Field(fieldName, field, fieldStore, fieldIndex);
                    		f.setBoost(boost);
                    		
                    		LuceneDocumentLegacyTranslator.addToDocument(document, f);
                
                    		if (logger.getLevel() == Level.FINEST) {
                    			logger.logp(Level.FINEST, CLASS, "populateFromPolicy", "Adding field " + fieldName + ", store: " + store + ", index: " + index + ", tokenize: " + tokenize + ", boost: " + boost + ". Candidate is " + candidate);
                    		}
                    	}
                    }             
            	}
            }

            // Children are visited in the order getChildPolicyNames returns them. If
            // getChildPolicy returns null, the recursive call falls through both type checks,
            // fails on getChildPolicyNames, and logs the "policy is null" message.
            List childList = policy.getChildPolicyNames();

            Iterator iter = childList.iterator();

            while (iter.hasNext()) {
                Policy childPolicy = policy.getChildPolicy((String) iter.next());

                populateFromPolicy(indexContext, document, childPolicy, candidate);
            }

        } catch (Exception e) {
            if (policy != null) {
                logger.logp(Level.WARNING, CLASS, "populateFromPolicy",
                        "Could not populate document using input template parameter for " +
                                policy.getContentId(), e);
            } else {
                logger.logp(Level.WARNING, CLASS, "populateFromPolicy",
                        "Could not populate document using " +
                                "input template parameter, policy is null", e);
            }
        }
    }

    /**
     * Carries the id of the candidate whose content could not be read, so callers can tell which
     * content is missing. ContentDocumentBuilder throws it as well.
     */
    public static class NoSuchContentExeption extends CMRuntimeException {
        private final ContentId contentId;

        public NoSuchContentExeption(ContentId contentId, Throwable cause) {
            super(cause);
            this.contentId = contentId;
        }

        public ContentId getContentId() {
            return contentId;
        }
    }
}
