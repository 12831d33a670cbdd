/*
 * Narrows the content categorization widget to article categorization policies.
 * getArticleCategorizationPolicy logs a warning and returns null instead of throwing when the
 * widget's policy is of another class.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;

@PublicApi
public class OArticleCategorizationPolicyWidget extends OContentCategorizationPolicyWidget {

	@Override
	public ArticleCategorizationPolicy getPolicy() {
		return (ArticleCategorizationPolicy) super.getPolicy();
	}

	protected ArticleCategorizationPolicy getArticleCategorizationPolicy() {
		try {
			return getPolicy();
		} catch (ClassCastException cce) {
			logger.logp(Level.WARNING, CLASS, "getCategorizationFieldPolicy",
					"Wrong policy class, got " + super.getPolicy().getClass().getName() + " expected "
							+ ArticleCategorizationPolicy.class.getName(), cce);

			return null;
		}
	}
}
