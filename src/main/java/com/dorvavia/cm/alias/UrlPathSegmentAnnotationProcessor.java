/*
 * Registers a policy's URL path segment as a unique alias. The segment comes from
 * UrlPathSegmentFromPolicy, and its string form (segment plus parent id) is the key looked up in
 * the AliasRegistry. An unbound key is bound to the policy's content id. Naming errors are turned
 * into the two URL path segment exceptions.
 */
package com.dorvavia.cm.alias;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

/**
 * Processes the content web aliases on the policies.
 */
public class UrlPathSegmentAnnotationProcessor {

    private final AliasRegistry aliasRegistry;
    private final UrlPathSegmentFromPolicy urlPathSegmentFromPolicy;

    public UrlPathSegmentAnnotationProcessor(AliasRegistry aliasRegistry, UrlPathSegmentFromPolicy urlPathSegmentFromPolicy) {
        this.aliasRegistry = aliasRegistry;
        this.urlPathSegmentFromPolicy = urlPathSegmentFromPolicy;
    }

    public void process(Policy contentPolicy) throws CMException {
        // Declared outside the try so both catch blocks can name the segment in their messages.
        ContentPathSegment segment = null;
        
        try {    
            segment = urlPathSegmentFromPolicy.getPathSegment(contentPolicy);
            if (segment != null) {
                ContentId contentId = aliasRegistry.lookup(segment.toString());
                if(contentId == null) {
                    aliasRegistry.bind(segment.toString(), contentPolicy.getContentId());
                } else if(!contentPolicy.getContentId().equalsIgnoreVersion(contentId)) {
                    throw new UrlPathSegmentAlreadyExistsException(
                            "Url path segment already exists: " + segment);
                }
            }
        } catch (NameAlreadyBoundException e) {
            throw new UrlPathSegmentAlreadyExistsException(
                    "Url path segment already exists: " + segment);
        } catch (NamingException e) {
            throw new InvalidUrlPathSegmentException(
                    "Url path segmment invalid: " + segment);
        }
    }
}
