/*
 * Search expression on the major number: either one value with an operator code, or a list of
 * majors with operator code 12.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class Major extends ContentSearchExpression {

	public final int major;
	
	public final int majors[];

	public final int majorOp;
	
    public Major(int major) {
        this(major, 1);
    }

    public Major(int major, int majorOp) {
    	this.major = major;
    	this.majors = null;
        this.majorOp = majorOp;
    }
    
    /**
     * The list form sets major to -1 and keeps the given array itself, so later changes to that
     * array show through.
     */
    public Major(int majors[]) {
    	this.majors = majors;
        this.major = -1;
    	this.majorOp = 12;
    }
    
    /**
     * Creates a new <em>Major</em> search expression for searching within the given majors.
     * 
     * @param majors the array of major content IDs
     */
    public static Major in(int majors[]) {
        return new Major(majors);
    }
    
    public String toString() {
    	StringBuffer b = new StringBuffer();
    	// The list prints in parentheses, comma separated: majors 3, 5 and 7 give (3,5,7), and an
    	// empty array gives ().
    	if (majors != null) {
    		b.append("(");
    		for (int i = 0; i < majors.length; i++) {
    			b.append(majors[i]).append(((i==majors.length-1?"":",")));
			}
    		b.append(")");
    	} else {
    		b.append(major);
    	}
        return "major " + operatorToString(majorOp) + " " + b;
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformMajor(this);
    }
}
