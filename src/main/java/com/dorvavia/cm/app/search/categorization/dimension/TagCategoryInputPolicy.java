/*
 * Holds a dimension's tags as one newline-separated text component named "text", next to the
 * attributes handled by the superclass, and records whether either has been set.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.app.search.CategorizedSearchEntry;
import com.dorvavia.cm.client.CMException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

@SuppressWarnings("serial")
public class TagCategoryInputPolicy extends AbstractCategoryDimensionInputPolicy {
    /* package */ static final String STRING_SEPARATOR = "\n";
    /* package */ static final String TEXT_COMPONENT_NAME = "text";

    /**
     * Tags last read or written; getTags overwrites it from the stored component on every call.
     */
    private Set<String> tags;
    /**
     * Becomes true on any setTags or setAttributes call, even with unchanged values, and nothing
     * here resets it.
     */
    private boolean hasChanged;

    public TagCategoryInputPolicy() {
        super(new TagDimensionAccessor());
    }

    @Override
    public CategorizedSearchEntry getSearchEntry() {
        return new CategorizedSearchEntry(getCategoryDimension());
    }

    /**
     * Reads the "text" component and splits it on newlines into an ordered set, dropping blank
     * lines and duplicates, so "a\n\nb\na" gives {a, b}.
     */
    public Set<String> getTags() throws CMException {
        String value = getComponent(TEXT_COMPONENT_NAME);
        tags = new LinkedHashSet<String>(separatedStringUtil.createList(value, STRING_SEPARATOR));
        return tags;
    }

    /**
     * Copies the tags into an ordered set, which drops duplicates, and stores them joined with
     * newlines. Example: [a, b] is stored as "a\nb".
     */
    public void setTags(Collection<String> tags) throws CMException {
        this.tags = new LinkedHashSet<String>(tags);
        hasChanged = true;

        // An empty tag set clears the text component instead of storing an empty text.
        if(this.tags != null && this.tags.size() == 0) {
            setComponent(TEXT_COMPONENT_NAME, null);
        } else {
            setComponent(TEXT_COMPONENT_NAME, separatedStringUtil.createSeparatedString(this.tags, STRING_SEPARATOR));
        }

    }

    /**
     * Same as the superclass method, but also marks the policy as changed.
     */
    @Override
    public void setAttributes(Collection<String> attributes) throws CMException {
        super.setAttributes(attributes);
        this.hasChanged = true;
    }

    public boolean hasChanged() {
        return hasChanged;
    }
}
