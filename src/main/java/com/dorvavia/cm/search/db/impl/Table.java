package com.dorvavia.cm.search.db.impl;

import java.util.List;

/**
 * A table used in a query, together with the columns selected from it.
 */
public class Table {
    private QueryExecutor executor;
    private String name;
    private List columns;
    private int id;

    /**
     * A table with the given name and selected columns.
     */
    public Table(String name, List columns, QueryExecutor executor) {
        this.name = name;
        this.columns = columns;
        this.executor = executor;
        // -1 marks an alias not yet allocated. Aliases are numbered in order of the first getId
        // call, so generation order decides the numbers.
        this.id = -1;
    }
    
    /**
     * Return the name of this table.
     */
    public String getName() {
        return name;
    }

    /**
     * Return unique id of this table.
     */
    public int getId() {
        if (id < 0) {
            // the alias is allocated on first use
            id = executor.getNextTableId();
        }
        return id;
    }

    /**
     * Return the key of this table.
     */
    public List getKey() {
        // The key is asked from the executor on every call, not cached.
        return executor.getKey(name);
    }

    /**
     * Return the columns selected by this table.
     */
    public List getColumns() {
        // The list is held by reference and returned as is.
        return columns;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return name + "." + columns;
    }
}
