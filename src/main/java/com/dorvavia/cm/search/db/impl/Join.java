package com.dorvavia.cm.search.db.impl;

import java.util.List;

/**
 * A join definition without a specified left part, an instance of this class
 * will always represent a branch in a join tree. This object represents the
 * join and a table sequence to connecte to the join. The position of this
 * join is specified by the parent query.
 */
public class Join {
    private Query leftQuery;
    private Query rightQuery;
    private List leftKey;
    private List rightKey;

    /**
     * Create a new join between the two key sequences left and right.
     * (A key is a column name or a list of column names)
     */
    public Join(Query leftQuery, Query rightQuery, List leftKey, List rightKey) {
        // Only a left key longer than the right key is rejected. A longer right key is accepted,
        // and its extra columns never appear in the ON clause.
        if (leftKey.size() > rightKey.size()) {
            String ln = leftQuery.getIdTable().getName();
            String rn = rightQuery.getIdTable().getName();
            throw new IllegalArgumentException("Keys not mathching in join of " + ln + " and " + rn + 
                            ": " + leftKey + " <> " + rightKey);
        }

        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
    }

    /**
     * Return this join's right sub query.
     */
    public Query getRightQuery() {
        return rightQuery;
    }

    /**
     * Append a SQL join clause to a string buffer. The left side must 
     * be given in another position (the parent query must do that).
     */
    public void getJoin(StringBuffer sql) {
        
        Table rightTable = rightQuery.getIdTable();

        sql.append(" INNER JOIN ");
        sql.append(rightTable.getName());
        sql.append(" t");
        sql.append(rightTable.getId());
        sql.append(" ON (");
        // Columns pair up by position, so both keys must list their columns in the same order.
        // Example: left alias 1, right alias 2, keys [a, b] give " INNER JOIN X t2 ON (t1.a = t2.a
        // AND t1.b = t2.b)".
        for (int i = 0; i < leftKey.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            sql.append("t");
            sql.append(leftQuery.getIdTable().getId());
            sql.append(".");
            sql.append(leftKey.get(i));
            sql.append(" = ");
            sql.append("t");
            sql.append(rightTable.getId());
            sql.append(".");
            sql.append(rightKey.get(i));
        }
        sql.append(")");

        // The right query's own joins follow directly, so a join tree is written depth first.
        rightQuery.getJoins(sql);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuffer b = new StringBuffer("Join{");
        // This calls getId, so printing before the SQL is built allocates aliases and shifts their
        // numbering.
        getJoin(b);
        b.append("}");
        return b.toString();
    }
}
