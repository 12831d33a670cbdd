/*
 * JMX attribute interface that DbStats implements, with one read-only attribute per database
 * statistic. Each attribute is typed Object because DbStats returns an Integer when the value is
 * present and parses, and the string "N/A" otherwise. Every attribute here reads from the map that
 * DbStats rebuilds, so values change only after an update completes. Adding an attribute needs
 * both a method here and a matching getter in DbStats with the key used by the service.
 */
package com.dorvavia.cm.client.impl;

public interface DbStatsMBean
{
    public Object getContentVersionCount();

    public Object getContentCount();

    public Object getFileVersionCount();

    public Object getContentRefVersionCount();
    
    public Object getAclCount();
    
    public Object getGroupCount();

    public Object getExternalIdCount();

    public Object getDepartmentCount();

    public Object getDepartmentVersionCount();

    public Object getFileVersionCountByDepartment();

    public Object getContentRefVersionCountByDepartment();

    public Object getComponentVersionCountByDepartment();

    public Object getLayoutElementCount();

    public Object getLayoutElementVersionCount();

    public Object getFileVersionCountByLayoutElement();

    public Object getContentRefVersionCountByLayoutElement();

    public Object getComponentVersionCountByLayoutElement();

    public Object getUserCount();

    public Object getUserVersionCount();

    public Object getReferenceMetaDataCount();

    public Object getReferenceMetaDataVersionCount();

    public Object getFileVersionCountByReferenceMetaData();

    public Object getContentRefVersionCountByReferenceMetaData();

    public Object getComponentVersionCountByReferenceMetaData();

    public Object getArticleCount();

    public Object getArticleVersionCount();

    public Object getFileVersionCountByArticle();

    public Object getContentRefVersionCountByArticle();

    public Object getComponentVersionCountByArticle();

    public Object getCommunityCount();

    public Object getCommunityVersionCount();

    public Object getFileVersionCountByCommunity();

    public Object getContentRefVersionCountByCommunity();

    public Object getComponentVersionCountByCommunity();

    public Object getEventCount();

    public Object getEventQueueCount();

    /**
     * The IdCounter attributes are read like the others, through a map key and integer parsing in
     * DbStats.
     */
    public Object getIdCounterAclId();

    public Object getIdCounterAttributeId();

    public Object getIdCounterGroupId();

    public Object getIdCounterTagId();

    public Object getIdCounterEventInfoId();

    public Object getComponentVersionCount();

    public Object getFileReferrerCount();

    public Object getFileVersionCountByLatestCommittedContent();

}
