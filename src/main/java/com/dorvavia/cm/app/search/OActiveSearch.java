package com.dorvavia.cm.app.search;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Base interface for all search and also the interface implemented by
 * the main gui component for searching within Dorvavia.
 *
 */
@PublicApi
public interface OActiveSearch extends OWidget {
}
