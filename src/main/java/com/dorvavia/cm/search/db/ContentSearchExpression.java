/*
 * Abstract base for content search expressions; each subclass implements transform by calling its
 * own matching Transformer method.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public abstract class ContentSearchExpression
	extends SearchExpression
{

    protected ContentSearchExpression() {
    }

    public abstract SearchExpression transform(Transformer transformer);

}
