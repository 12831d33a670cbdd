/*
 * Builds a Lucene query for content under an optional site, approved within a time interval, and
 * not flagged online-only.
 */
package com.dorvavia.cm.webservice.changes;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeIntervalQueryFactory;

import java.util.Calendar;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class ChangesQueryBuilder {
	
	private static final String FIELD_ONLINE_ONLY = "onlineonly";
	
	private static final TimeIntervalQueryFactory TIME_INTERVAL_QUERY_FACTORY = new TimeIntervalQueryFactory("approved");
	
	public Query getQuery(ContentId site, Calendar fromTime, Calendar toTime) {

		BooleanQuery query = new BooleanQuery();

		// A null site adds no page clause, so the query covers all sites.
		if (null != site) {
			query.add(new TermQuery(new Term("page", site
					.getContentId().getContentIdString())),
					BooleanClause.Occur.MUST);
		}

		// The interval factory works on the "approved" field, between the given calendars.
		query.add(TIME_INTERVAL_QUERY_FACTORY.createIntervalQuery(fromTime, toTime), BooleanClause.Occur.MUST);

		// A MUST_NOT clause removes documents whose online-only field holds the string "true".
		query.add(new TermQuery(
				new Term(FIELD_ONLINE_ONLY, String.valueOf(Boolean.TRUE))),
				BooleanClause.Occur.MUST_NOT);
		return query;
	}

	
}
