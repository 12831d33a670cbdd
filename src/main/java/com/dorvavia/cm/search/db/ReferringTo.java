/*
 * Search expression matching content through its references: by reference group and name, each
 * with an operator code starting at 1, and optionally by the content ID referred to. The
 * constructors let either part be null, and toString lists only the non-null parts joined by AND.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ReferringTo
	extends ContentSearchExpression
{

	// search pattern
	
    public final String group;

    public final String name;

    public final ContentId referringTo;

    private int groupOp;

    private int nameOp;

    /**
     * Group and name stay null, so only the referred ID takes part.
     */
    public ReferringTo(ContentId referringTo) {
        this(null, null, referringTo);
    }

    /**
     * The referred ID stays null, so only the group and name take part.
     */
    public ReferringTo(String group, String name) {
    	this(group, name, null);
    }

    public ReferringTo(String group, String name, ContentId referringTo) {
    	this.group = group;
    	this.name = name;
    	this.groupOp = 1;
    	this.nameOp = 1;
    	this.referringTo = referringTo;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();

        if (group != null) {
            buf.append("reference.group ").append(operatorToString(groupOp));
            if (!isUnaryOperator(groupOp)) {
                buf.append(" '").append(group).append("'");
            }
        }

        if (name != null) {
            if (buf.length() > 0) {
                buf.append(" AND ");
            }
            buf.append("reference.name ").append(operatorToString(nameOp));
            if (!isUnaryOperator(nameOp)) {
                buf.append(" '").append(name).append("'");
            }
        }

        // The referred ID is written with a literal = rather than an operator code; for group g
        // and ID x the text is reference.group, its operator text and 'g', then AND
        // reference.value = and the ID string of x.
        if (referringTo != null) {
            if (buf.length() > 0) {
                buf.append(" AND ");
            }
            buf.append("reference.value = ");
            buf.append(referringTo.getContentIdString());
        }

        return new String(buf);
    }

    public int getGroupOp() {
        return groupOp;
    }

    public void setGroupOp(int groupOp) {
        this.groupOp = groupOp;
    }

    public int getNameOp() {
        return nameOp;
    }

    public void setNameOp(int nameOp) {
        this.nameOp = nameOp;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformReferringTo(this);
    }
    
}
