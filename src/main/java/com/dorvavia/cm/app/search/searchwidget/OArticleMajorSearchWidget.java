/*
 * Search widget that keeps only content whose major field holds the exact term Article, by adding
 * a required TermQuery to the caller's top-level query; it leaves the sequence model and sorting
 * untouched.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

@PublicApi
public class OArticleMajorSearchWidget extends OWidgetBase implements OSearchWidget {

	public void buildSearchQuery(OrchidContext oc, BooleanQuery topQuery,
			LuceneContentSequenceModel sequenceModel, SearchContext searchContext) {
        TermQuery termQuery = new TermQuery(new Term("major", "Article"));
        // MUST makes the clause mandatory, so a document without this term is excluded whatever
        // other clauses match.
        topQuery.add(termQuery, BooleanClause.Occur.MUST);
	}

}
