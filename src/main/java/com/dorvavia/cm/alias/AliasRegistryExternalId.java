package com.dorvavia.cm.alias;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.policy.PolicyCMServer;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

/**
 * Creates a content with an external id to create a unique alias and maps to
 * the security parent in lookup.
 */
public class AliasRegistryExternalId implements AliasRegistry {

    private final PolicyCMServer cmServer;
    private final AliasExternalIdFactory aliasExternalIdFactory;
    /**
     * Major used for every alias content this registry creates.
     */
    private final int aliasMajor;

    public AliasRegistryExternalId(PolicyCMServer cmServer, 
            AliasExternalIdFactory aliasExternalIdFactory,
            int aliasMajor) {
        this.cmServer = cmServer;
        this.aliasExternalIdFactory = aliasExternalIdFactory;
        this.aliasMajor = aliasMajor;
    }

    /**
     * Binds by creating a content whose security parent is contentId and whose external id is
     * derived from the alias. An existing external id, or a refused setExternalId, both end as
     * NameAlreadyBoundException. Any other CM failure becomes NamingException carrying only the
     * message.
     */
    public void bind(String alias, ContentId contentId)
        throws NamingException, NameAlreadyBoundException {
        
        ExternalContentId aliasId = aliasExternalIdFactory.createExternalIdForAlias(alias);
        
        try {
            // check that no content exists with this external id
            if(cmServer.contentExists(aliasId)) {
                throw new NameAlreadyBoundException("The name '" + alias + "' is already bound");
            }
            
            // The bound content is passed as security parent, and lookup reads it back from there,
            // so this argument decides what the alias resolves to.
            Content aliasContent = (Content) cmServer.createContent(aliasMajor, 
                    contentId, null);
           
            try {
                aliasContent.setExternalId(aliasId.getExternalId());
            } catch (PermissionDeniedException e) {
                /* if the content already exists the external id should not be able to be set, only to 
                 * an unassigned external id. 
                 */
                throw new NameAlreadyBoundException("The name '" + alias + "' is already bound");
            }
            
            // Commit only after the external id is set, so an alias rejected above never commits a
            // content.
            aliasContent.commit();            
        } catch (CMException e) {
            // CM exceptions indicates bad states of the CM (like no connection), 
            // not the immediate problem, we assume that this is what is wanted here.
            throw new NamingException(e.getMessage());
        }
    }

    /**
     * Returns the security parent of the alias content. Returns null when no alias content exists,
     * or when its info cannot be fetched. Other CM failures become NamingException with the
     * message only; the cause is not attached.
     */
    public ContentId lookup(String alias) throws NamingException {
        ExternalContentId aliasExternalId = aliasExternalIdFactory.createExternalIdForAlias(alias);
        
        ContentId contentId = null;
        
        try {
            ContentId aliasContentId = cmServer.findContentIdByExternalId(aliasExternalId);
            if(aliasContentId != null) {
                try {
                    ContentInfo aliasContentInfo = cmServer.getContentInfo(aliasContentId);
                    contentId = aliasContentInfo.getSecurityParentId();
                } catch (ContentOperationFailedException e) {
                    // the alias is there but not the content
                }
            }
            
            return contentId;
        } catch (CMException e) {
            throw new NamingException(e.getMessage());
        }
    }
    
    /**
     * Factory for creating instances of this class with a few hard coded things.
     */ 
    public static class Factory {

        /**
         * Resolves the major named "Content" on every call. Its CMException is rethrown unchecked
         * because create declares no checked exceptions.
         */
        public AliasRegistry create(PolicyCMServer cmServer) {
            int genericContentMajor;
            
            try {
                genericContentMajor = cmServer.getMajorByName("Content");
            } catch (CMException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            
            return new AliasRegistryExternalId(cmServer, new AliasExternalIdFactory(), genericContentMajor);
        }
        
    }
}
