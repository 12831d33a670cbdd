/*
 * Restricts results to the input templates named in the enclosing policy's "inputTemplates"
 * parameter. initSelf builds the restriction once, as a boolean query with one SHOULD term on
 * itexternalid per template. buildSearchQuery adds that query as a MUST clause, so a hit must use
 * at least one listed template.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

/**
 * A widget that restricts searching to a set of input templates, given as a
 * comma separated list in the "inputTemplates" parameter of the enclosing
 * policy widget.
 */

@PublicApi
public class OInputTemplateSearchWidget extends OWidgetBase implements
		OSearchWidget {
	private BooleanQuery _query;

	public void initSelf(OrchidContext oc) throws OrchidException {
		String its[] = new String[0];

		// The policy widget is looked for at the grandparent when there is one, otherwise at the
		// parent; only a PolicyWidget there supplies the parameter.
		OWidget parent = this.getParent();
		if (parent != null && parent.getParent() != null) {
			parent = parent.getParent();
		}
		if (parent != null && parent instanceof PolicyWidget) {
			Policy parentPolicy = ((PolicyWidget) parent).getPolicy();

			String itStr = PolicyUtil.getParameter("inputTemplates",
					parentPolicy);

			if (itStr != null) {
				// Splits on commas plus any following whitespace, so "article, image,page" gives
				// article, image and page.
				its = itStr.split(",\\s*");
			}
		}

		_query = new BooleanQuery();

		for (String it : its) {
			_query.add(new TermQuery(new Term("itexternalid", it)),
					BooleanClause.Occur.SHOULD);
		}
	}

	public void buildSearchQuery(OrchidContext oc, BooleanQuery topQuery,
                      LuceneContentSequenceModel sequenceModel, SearchContext searchContext) {
		// With no parameter or no policy widget, the query has no clauses and nothing is added, so
		// results stay unrestricted.
		if (_query.getClauses().length > 0) {
			topQuery.add(_query, BooleanClause.Occur.MUST);
		}
	}
}
