/*
 * Lets an object exchange state with an Article_v1: applyRepresentation takes one in,
 * getRepresentation fills one from a factory; both failures are unchecked.
 */
package com.dorvavia.unified.content;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ArticleAware_v1 extends RepresentationAware {
	public void applyRepresentation(Article_v1 article_v1) 
		throws RepresentationApplicationFailedException,
		RuntimeException;
	
	public Article_v1 getRepresentation(Article_v1 article,
			RepresentationFactory factory)
		throws RepresentationApplicationFailedException,
		RuntimeException;
}
