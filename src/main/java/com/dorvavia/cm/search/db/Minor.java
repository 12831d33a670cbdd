/*
 * Search expression on the minor number with an operator code, which the one-argument constructor
 * defaults to 1; transform passes it to the Transformer's minor method.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class Minor extends ContentSearchExpression {

    public final int minor;

    public final int minorOp;

    public Minor(int minor) {
        this(minor, 1);
    }

    public Minor(int minor, int minorOp) {
        this.minor = minor;
        this.minorOp = minorOp;
    }

    public String toString() {
        return "minor " + operatorToString(minorOp) + " " + minor;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformMinor(this);
    }
}
