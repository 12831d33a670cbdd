/*
 * Search expression matching content components by group, name and value, each with its own
 * operator code, plus a sort order. Group and name operators start at code 1 and can be changed by
 * setters, while the value operator is fixed at construction. toString joins the clauses that
 * apply with AND.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ComponentValue extends ContentSearchExpression implements SortOrder {
    private int sortOrder;

    public final String group;

    private int groupOp;

    public final String name;

    private int nameOp;

    public final String value;

    private int valueOp;

    /**
     * Defaults the value operator to code 1 and the sort order to 0.
     */
    public ComponentValue(String group, String name, String value) {
        this(group, name, value, 1);
    }

    public ComponentValue(String group, String name, String value, int valueOp) {
        this(group, name, value, valueOp, 0);
    }
    
    /**
     * Form used for sorting by a component: value is null and the value operator is code 1.
     */
    public ComponentValue(String group, String name, int sortOrder) {
    	this(group, name, null, 1, sortOrder);
	}
    
    public ComponentValue(String group, String name, String value, int valueOp, int sortOrder) {
    	this.group = group;
    	this.name = name;
    	this.value = value;
    	this.groupOp = 1;
    	this.nameOp = 1;
    	this.valueOp = valueOp;
    	this.sortOrder = sortOrder;

    	// A unary value operator takes no operand, so a non-null value with one is rejected; a
    	// null value passes whatever the operator is.
    	if (isUnaryOperator(valueOp) && (value != null)) {
    		throw new IllegalArgumentException("Trying to use value='" +
    				value + "' with a unary operator");
    	}
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();

        if (group != null) {
            buf.append("component.group ").append(operatorToString(groupOp));
            if (!isUnaryOperator(groupOp)) {
                buf.append(" '").append(group).append("'");
            }
        }

        if (name != null) {
            if (buf.length() > 0) {
                buf.append(" AND ");
            }
            buf.append("component.name ").append(operatorToString(nameOp));
            if (!isUnaryOperator(nameOp)) {
                buf.append(" '").append(name).append("'");
            }
        }

        // The value clause is written when the operator is unary, even though value is then null,
        // or when a value is present; for group g, name n and value v the text reads
        // component.group, operator text, 'g' AND component.name, operator text, 'n' AND
        // component.value, operator text, 'v'.
        if ((isUnaryOperator(valueOp)) ||
        		(value != null)) {
            if (buf.length() > 0) {
                buf.append(" AND ");
            }
            buf.append("component.value ").append(operatorToString(valueOp));
            if (!isUnaryOperator(valueOp)) {
                buf.append(" '").append(value).append("'");
            }
        }

        return new String(buf);
    }

    public SearchExpression transform(Transformer transformer) {
        return transformer.transformComponentValue(this);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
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

    public int getValueOp() {
        return valueOp;
    }
}
