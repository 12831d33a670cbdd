package com.dorvavia.cm.search.db.impl;

import com.dorvavia.cm.search.db.SearchExpression;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Interface used to generate and execute the SQL of a search.
 */
public interface QueryExecutor {

    /**
     * Reset all previous search expressions. Enables a new query lifecycle. 
     */
    public void reset();

    /** 
     * Transform a search expression. Analyse the expression, create JOINs, 
     * etc, etc.
     */
    public SearchExpression transform(SearchExpression passThrough);

    /**
     * Is this pair of tables (one table to be left part of a join, one to
     * be right part) a pair that we may join on?
     */
    public boolean isJoinable(String leftTable, String rightTable);

    /**
     * Get the unique key for an (xml,index) table.
     */
    public List getKey(String tableName);

    /**
     * What key are we using for a join from left table to right table?
     */
    public List getJoinKey(String leftTable, String rightTable);

    /**
     * Return the next free table alias in the SQL query. It will be used
     * to create column names.
     */
    public int getNextTableId();    
    
    /**
     * Create a prepared statement. The user needs to know where to add 
     * limits.
     */
    public PreparedStatement prepareStatement(String from,
                                       SearchExpression.Limit limit)
        throws SQLException;

    /**
     * Return a list of additional columns that we need (when doing a full 
     * search with sortild needed in result)
     */
    public List getSelectColumns(Query query);
    
    /**
     * Get the sort order in select of additional columns needed 
     * (when doing a full search with sortild needed in result).
     */
    public int getSelectColumnsSortOrder();

    /**
     * Is this transformer for counting only?
     */
    public boolean doCountOnly();
    
    /**
     * Does this SQL version support subqueries with count?
     */
    public boolean countWithSubselect();
    
    /**
     * Is a name required for subqueries?
     */
    public boolean subselectNeedsName();

    /**
     * Make a query into the JDBC driver with an optional limit.
     */
    public Collection executeQuery(PreparedStatement q, SearchExpression.Limit limit) 
        throws SQLException;
}
