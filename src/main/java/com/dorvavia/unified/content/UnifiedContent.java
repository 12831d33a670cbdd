package com.dorvavia.unified.content;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A base interface for accessor classes of contents of various kinds, such as a method for retrieving
 * categorization.
 */
@PublicApi
public interface UnifiedContent {
    /**
     * Every representation carries a categorization, read and written through this pair of
     * methods.
     */
    public Categorization getCategorization();

    public void setCategorization(Categorization categorization);
}
