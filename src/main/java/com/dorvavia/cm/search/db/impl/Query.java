package com.dorvavia.cm.search.db.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A JOIN statement that creates a search for content IDs. 
 */
public class Query {
    private QueryExecutor executor;
    private Table idTable;
    private Query idQuery;
    private ArrayList joinChain;

    /**
     * A query with output of a single column. Same as new Query(fromTable,
     * new String[] { idColumn }, executor)
     */
    public Query(String fromTable, String idColumn, QueryExecutor executor) {
        this(fromTable, new String[] { idColumn }, executor);
    }

    /**
     * A query with the given output columns of the fromTable table.
     */
    public Query(String fromTable, String[] idColumns, QueryExecutor executor) {
        // Arrays.asList wraps idColumns without copying, so later changes to the array show up in
        // the table's columns.
        this.executor = executor;
        this.idTable = new Table(fromTable, Arrays.asList(idColumns), executor);
        this.joinChain = new ArrayList();
    }

    /**
     * Do this query and other use the same id table? (Note: they do
     * not need to select the same content ids)
     */
    public boolean hasSameIdTable(Query other) {
        // Only names are compared, and through getIdTable, so after setIdQuery the substituted
        // table is the one compared.
        return getIdTable().getName().equals(other.getIdTable().getName());
    }

    /**
     * Add a last(!) join to our right part.
     */
    public void join(Query query) {
        String rn = query.getIdTable().getName();
        // The executor picks the key for this table pair. The Join constructor throws if it is
        // longer than the right table's key.
        List leftKey = executor.getJoinKey(getIdTable().getName(), rn);
        List rightKey = executor.getKey(rn);
        
        // Chain order sets the order of the emitted JOINs and the pairwise matching done in
        // isUnifiable and merge.
        joinChain.add(new Join(this, query, leftKey, rightKey));
    }

    /**
     * Return the id table that is referred as t{idtable id} in generated
     * SQL.
     */
    public Table getIdTable() {
        // Follows the idQuery links, so a merged query renders with the alias of the query it was
        // merged onto.
        Table id = idTable;
        if (idQuery != null) {
            id = idQuery.getIdTable();
        }
        return id;
    }
    
    /**
     * Use the id table of the given query instead of our own.
     */
    public void setIdQuery(Query idQuery) {
        this.idQuery = idQuery;
    }
    
    /**
     * Are there any joins yet?
     */
    public boolean isJoined() {
        return joinChain.size() > 0;
    }

    /**
     * Return the join chain for this query.
     */
    public List getJoinChain() {
        return joinChain;
    }

    /**
     * Return the outermost of this query and its subqueries that is
     * unifiable with other. If there is none, return null. 
     */
    public Query findUnifiable(Query other) {
        Query subQuery = null;
        // This query is checked before its subqueries and wins over any of them. Subqueries are
        // then tried depth first, in chain order.
        if (isUnifiable(other)) {
            subQuery = this;
        } else {
            Iterator ourSubs = joinChain.iterator();
            while (subQuery == null && ourSubs.hasNext()) {
                Query sub = ((Join) ourSubs.next()).getRightQuery();
                subQuery = sub.findUnifiable(other);
            }
        }
        return subQuery;
    }
    
    /**
     * Do this query and other have the same id tables and join structure?
     */
    public boolean isUnifiable(Query other) {
        boolean isUnifiable = hasSameIdTable(other);

        if (isUnifiable) {
            Iterator ourSubs = joinChain.iterator();
            Iterator otherSubs = other.getJoinChain().iterator();

            // Joins are matched by position only; their key columns are not compared.
            while (isUnifiable && ourSubs.hasNext() && otherSubs.hasNext()) {
                Join j1 = (Join) ourSubs.next();
                Join j2 = (Join) otherSubs.next();

                isUnifiable = j1.getRightQuery().isUnifiable(j2.getRightQuery());
            }

            // Chains of unequal length make the queries non-unifiable even if every compared pair
            // matched.
            if (ourSubs.hasNext() || otherSubs.hasNext()) {
                isUnifiable = false;
            }
        }
        return isUnifiable;
    }
    
    /**
     * Merge another query onto this query (assuming that isUnifiable
     * is true of these two queries.
     * @see #isUnifiable(Query)
     */
    public void merge(Query other) {
        // This is set before descending. On a length mismatch the exception comes after earlier
        // pairs have already been merged.
        other.setIdQuery(this);

        Iterator ourSubs = joinChain.iterator();
        Iterator otherSubs = other.getJoinChain().iterator();

        while (ourSubs.hasNext() && otherSubs.hasNext()) {
            Join j1 = (Join) ourSubs.next();
            Join j2 = (Join) otherSubs.next();
            j1.getRightQuery().merge(j2.getRightQuery());
        }
        if (ourSubs.hasNext() || otherSubs.hasNext()) {
            throw new IllegalArgumentException("Trying to merge uncompatible queries");
        }
    }

    
    /**
     * Get the list of tables that we need in this query, including the
     * tables of all joined sub queries.
     */
    public List getTables() {
        ArrayList tables = new ArrayList();
        // Uses the own table field, not getIdTable, so a merged query still lists its own table
        // here.
        tables.add(idTable);

        Iterator subs = joinChain.iterator();
        while(subs.hasNext()) {
            Query q = ((Join) subs.next()).getRightQuery();
            tables.addAll(q.getTables());
        }
        return tables;
    }

    /**
     * Return a Map of tablename -> list of columns of all tables 
     * used.
     */
    public Map getAllTableColumns() {
        HashMap map = new HashMap();
        Iterator ti = getTables().iterator();
        while (ti.hasNext()) {
            Table t = (Table) ti.next();
            // Tables are grouped by name only, so two aliases of one table share one list, and a
            // repeated column appears more than once.
            List cl = (List) map.get(t.getName());
            if (cl == null) {
                cl = new ArrayList();
                map.put(t.getName(), cl);
            }
            cl.addAll(t.getColumns());
        }
        return map;
    }

    /**
     * Append the FROM part of a SQL query to a string buffer.
     */
    public void getFrom(StringBuffer sql) {
        sql.append(getIdTable().getName());
        sql.append(" t");
        sql.append(getIdTable().getId());

        getJoins(sql);
    }

    /**
     * Append all joins appended to the FROM part of a query.
     */
    public void getJoins(StringBuffer sql) {
        Iterator joins = joinChain.iterator();
        while (joins.hasNext()) {
            Join join = (Join) joins.next();
            join.getJoin(sql);
        }        
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuffer b = new StringBuffer("Query{");
        // Printing the joins allocates table aliases, as Join.toString does.
        b.append(idTable).append(",").append(joinChain);
        b.append("}");
        return b.toString();
    }
}
