/*
 * Makes a department-style content policy act as a node in a category tree. It resolves its
 * children from a contents list, compares itself by external ID, and writes and queries one Lucene
 * field per tree. populateDocument and getSearchQuery must agree on field name and value, so that
 * a query for a node matches documents indexed with that node under the same tree. It also
 * supplies a lowercased path segment.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.path.PathSegment;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.DepartmentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.siteengine.util.FriendlyUrlConverter;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class TreeCategoryPolicy
extends DepartmentPolicy
implements TreeCategory, PathSegment
{
    /**
     * Class name. Used for logging.
     */
    protected static final String CLASS =
        TreeCategoryPolicy.class.getName();

    /**
     * Logger.
     */
    protected static final Logger logger =
        Logger.getLogger(CLASS);

    /**
     * Create a new tree category policy.
     */
    public TreeCategoryPolicy()
    {
    }

    /**
     * Get all the child categories of this category.
     *
     * @return child policies.
     */
    public List<TreeCategory> getChildCategories()
    throws CMException
    {
        // get contents list policy
        ContentList contentList = getChildContentList();

        // collect the child categories
        List<TreeCategory> childCategories =
            new ArrayList<TreeCategory>(contentList.size());

        // Entries are resolved in list order, so the returned children keep the order of the
        // contents list.
        for (int i = 0; i < contentList.size(); i++)
        {
            ContentReference categoryReference =
                contentList.getEntry(i);

            ContentId categoryId =
                categoryReference.getReferredContentId();

            Policy childPolicy =
                getCMServer().getPolicy(categoryId);

            // Referenced content whose policy is not a TreeCategory is skipped without logging, so
            // the result can be shorter than the list.
            if (childPolicy instanceof TreeCategory)
            {
                TreeCategory childCategory =
                    (TreeCategory)childPolicy;

                childCategories.add(childCategory);
            }
        }

        // return list
        return childCategories;
    }

    /**
     * Find the content list policy.
     *
     * @return content list.
     */
    protected ContentList getChildContentList()
    throws CMException
    {
        // get contents list policy
        ContentListAware contentListPolicy =
            (ContentListAware)getChildPolicy("contentsContentList");

        // get list of children
        ContentList contentList =
            contentListPolicy.getContentList();
        // The child named contentsContentList must implement ContentListAware, otherwise the cast
        // above throws ClassCastException rather than CMException.
        return contentList;
    }

    /**
     * Equal when both external IDs are non-null and their ID strings match, even for different
     * policy instances. If either ID is null, the other object is not a TreeCategory, or reading
     * an ID fails, it falls back to the superclass comparison.
     */
    public boolean equals(Object obj)
    {
        try {
            if (obj instanceof TreeCategory) {
                ExternalContentId externalContentId = getExternalId();
                ExternalContentId otherExternalContentId =
                        ((TreeCategory) obj).getExternalId();

                if (externalContentId != null && otherExternalContentId != null) {
                    return externalContentId.getExternalId().equals(
                            otherExternalContentId.getExternalId());
                }
            }
        } catch (CMException e) {
            logger.logp(
                Level.WARNING, CLASS, "equals",
                "Unable to compare external IDs", e);
        }

        return super.equals(obj);
    }

    /**
     * Hashes the external ID string so that categories equal by external ID hash alike, which
     * hash-based sets such as the sub-tree union rely on. Falls back to the superclass hash when
     * the ID is null or unreadable.
     */
    public int hashCode() {
        try {
            ExternalContentId externalContentId = getExternalId();

            if (externalContentId != null) {
                return externalContentId.getExternalId().hashCode();
            }
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "hashCode",
                        "Unable to generate hashcode from external IDs", e);
        }

        return super.hashCode();
    }

    public void populateDocument(IndexContext context, Document document, Candidate candidate,
            ContentPolicy categoryTreePolicy)
            throws CMException
    {
        // One field per tree: for a tree with external ID colors and a node with external ID red,
        // the document gets category_colors = red.
        String fieldName = "category_" + categoryTreePolicy.getExternalId().getExternalId();

        // Stored and untokenized, so the whole ID is one exact term that the TermQuery built in
        // getSearchQuery can match.
        LuceneDocumentLegacyTranslator.addToDocument(document,
                new Field(fieldName, getExternalId().getExternalId(),
                        Field.Store.YES, Field.Index.UN_TOKENIZED));
    }

    public Query getSearchQuery(ContentPolicy policy)
            throws CMException
    {
        String nodeExternalId = getExternalId().getExternalId();
        // Same naming rule as populateDocument, using the tree policy passed in; the term value is
        // this node's own external ID.
        String fieldName = "category_" + policy.getExternalId().getExternalId();

        Query searchQuery =
            new TermQuery(new Term(fieldName, nodeExternalId));

        return searchQuery;
    }

    /**
     * Marks the category tree as modified after commit.
     */
    @Override
    public void postCommitSelf()
            throws CMException
    {
        super.postCommitSelf();
        CategoryTreePolicy.modifiedState();
    }

    public String getPathSegmentString()
            throws CMException
    {
        String pathSegment = "";

        // The pathsegment child is used only if it is SingleValued and has a non-empty value.
        // Otherwise the category name is used, and if that is null, the empty string.
        Policy child = this.getChildPolicy("pathsegment");

        if (child instanceof SingleValued) {
            String value = ((SingleValued) child).getValue();
            if (value != null) {
                pathSegment = value;
            }
        }

        if (pathSegment.length() == 0) {
            String name = this.getName();

            pathSegment = name != null ? name : "";
        }

        // The chosen text passes through the permissive converter and is then lowercased with the
        // default locale.
        return FriendlyUrlConverter.convertPermissive(pathSegment).toLowerCase();
    }
}
