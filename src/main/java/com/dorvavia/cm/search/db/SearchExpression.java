/*
 * Builds a tree of search conditions in which each node holds an integer operator code plus left
 * and right subexpressions, and turns the leaves into SQL fragments. Codes of zero or more are
 * binary operators that need both sides, negative codes are unary, and the code NOOP marks leaves
 * such as Column, Value, InValue and InnerJoin, which override getQuery, getWhereClause and
 * setValue. Value and InValue write "?" markers into the WHERE text and later bind them, each
 * setValue call returning the next free parameter index. Static factories build common shapes, and
 * because the constructors reject a Limit as an operand, a Limit can only wrap a tree from
 * outside.
 */
package com.dorvavia.cm.search.db;

import com.dorvavia.cm.search.db.impl.Query;
import com.dorvavia.cm.search.db.impl.QueryExecutor;
import com.dorvavia.cm.search.db.impl.Table;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

@PublicApi
public class SearchExpression implements Serializable {
    /**
     * NOOP marks a leaf and maps to an empty operator string; every code must keep a matching
     * entry in binaryOps or unaryOps, because operatorToString indexes those arrays directly.
     */
    private static final int NOOP = 0;
    public static final int EQUALS = 1;
    public static final int NOT_EQUALS = 2;
    public static final int LESS_THAN = 3;
    public static final int LESS_THAN_OR_EQ = 4;
    public static final int GREATER_THAN = 5;
    public static final int GREATER_THAN_OR_EQ = 6;
    public static final int LIKE = 7;
    public static final int NOT_LIKE = 8;
    public static final int AND = 9;
    public static final int OR = 10;
    /**
     * JOIN has empty text in binaryOps, so toString shows only the two parenthesised sides of a
     * join node.
     */
    public static final int JOIN = 11;
    public static final int IN = 12;

    /**
     * Negative values mark unary operators, since isUnaryOperator tests only the sign of the code.
     */
    public static final int ISNULL = -1;
    public static final int NOT_ISNULL = -2;
    private static final int NOT = -3;
    private static final int LIMIT = -4;

    /**
     * Indexed by the operator code, so the entry order must match the constants above: LESS_THAN
     * (3) reads "<" and IN (12) reads "IN".
     */
    protected static String[] binaryOps = new String[] { "", "=", "<>", "<",
                                                         "<=", ">", ">=",
                                                         "LIKE", "NOT LIKE",
                                                         "AND", "OR", "", "IN" };
    /**
     * Indexed by the negated code, so ISNULL (-1) reads "IS NULL" and LIMIT (-4) reads "LIMIT";
     * entry 0 is never reached by a negative code.
     */
    protected static String[] unaryOps = new String[] { "", "IS NULL", "IS NOT NULL",
                                                      "NOT", "LIMIT" };

    /**
     * Binary nodes fill both sides, the prefix NOT uses only right, postfix unary operators such
     * as IS NULL and LIMIT use only left, and leaves leave both null.
     */
    protected SearchExpression left;
    protected SearchExpression right;
    private int operator;

    protected SearchExpression() {
        this(null, null, NOOP);
    }

    /**
     * Builds a single-operand node; NOOP is accepted here too, giving a node that holds the
     * operand on its left while isLeaf still reports true.
     */
    public SearchExpression(SearchExpression operand, int unaryOperator) {
        if (operand instanceof Limit)
            throw new IllegalArgumentException("Limit only wraps expressions");

        // The operator is stored before the check so that the error message can name it.
        this.operator = unaryOperator;
        if (unaryOperator != NOOP && !unaryOperator())
            throw new IllegalArgumentException("Binary operator '"+operatorToString()+"' must take both left and right expressions");

        // The operand goes on the side where toString prints it: before a postfix operator, as in
        // "(x) IS NULL", or after NOT, as in "NOT (x)".
        if (prefixOperator()) {
            this.left = null;
            this.right = operand;
        } else {
            this.left = operand;
            this.right = null;
        }
    }

    public SearchExpression(SearchExpression left,
                            SearchExpression right,
                            int operator)
    {
        if (left instanceof Limit || right instanceof Limit)
            throw new IllegalArgumentException("Limit only wraps expressions");

        this.left = left;
        this.right = right;
        this.operator = operator;

        // A unary code passes here if its unused side is null; a binary code other than NOOP needs
        // both sides, while NOOP accepts any mix, which is how leaf subclasses pass through with
        // two nulls.
        if (unaryOperator()) {
            if (prefixOperator()
                && left != null)
            {
                throw new IllegalArgumentException("Can not have a left!=null"
                                                   + " with prefix unary"
                                                   + " operation");
            } else if (!prefixOperator()
                       && right != null)
            {
                throw new IllegalArgumentException("Can not have a right!=null"
                                                   + " with prefix unary"
                                                   + " operation");
            }
        } else if (operator != NOOP
                   && (left == null
                       || right == null)) 
        {
            throw new IllegalArgumentException("Binary operator '"+operatorToString()+"' must take both left and right expressions");
        }
    }

    /**
     * Get the operator of this expression.
     */
    public int getOperator() {
        return operator;
    }

    /**
     * Get the left side expression. Null if prefix operator.
     */
    public SearchExpression getLeft() {
        return left;
    }

    /**
     * Get the right side expression. Null if postfix unary operator.
     */
    public SearchExpression getRight() {
        return right;
    }

    /**
     * The setters skip every constructor check, so callers must keep the placement rules
     * themselves, including keeping a Limit out of operand positions.
     */
    public void setLeft(SearchExpression left) {
        this.left = left;
    }

    public void setRight(SearchExpression right) {
        this.right = right;
    }

    /**
     * If true the operator takes a single operand.
     * If false the operator will need both lhs and rhs expressions.
     */
    public final boolean unaryOperator() {
        return isUnaryOperator(operator);
    }

    /**
     * Only the sign decides, so any negative code counts as unary even if unaryOps has no entry
     * for it.
     */
    public static boolean isUnaryOperator(int operator) {
        return operator < 0; 
    }

    /**
     * True if prefix operator (NOT is the only one so far...), false
     * if postfix like the "IS NULL".
     */
    public final boolean prefixOperator() {
        if (operator == NOT) {
            return true;
        }

        return false;
    }

    /**
     * A string representation of this operator.
     */
    public final String operatorToString() {
        return operatorToString(operator);
    }

    /** 
     * True if this expression has no operator.
     */
    public boolean isLeaf() {
        // Column, Value, InValue and InnerJoin are created through the protected no-argument
        // constructor and so report true here, as does any node built with NOOP.
        return operator == NOOP;
    }

    /**
     * Puts this node on the left; a null argument or a Limit on either side makes the constructor
     * throw, so and and or cannot be called on a Limit.
     */
    public final SearchExpression and(SearchExpression right)
    {
        return new SearchExpression(this, right, AND);
    }

    public final SearchExpression or(SearchExpression right)
    {
        return new SearchExpression(this, right, OR);
    }

    /**
     * These defaults serve interior nodes: no query, no WHERE text, and setValue returns valueId
     * unchanged so nodes without parameters consume no index.
     */
    public Query getQuery(QueryExecutor executor) {
        return null;
    }

    public void getWhereClause(Query query, StringBuffer where, List orderByColumns) {
    }

    public int setValue(PreparedStatement statement, int valueId) throws SQLException {
        return valueId;
    }

    /**
     * Each present side is parenthesised around the operator text, so columnEqValue("doc",
     * "title", "x") prints "(doc.title) = (x)".
     */
    public String toString() {
        return (left != null ? "("+left.toString() + ") " : "") +
                operatorToString() + 
                (right != null ? " (" + right.toString() + ")" : "");

    }

    /**
     * True if this expression or any of its sub expressions has a sort order.
     */
    public final boolean hasSortOrder() {
        // The test is on the type, so any Column counts even when UNSORTED; other leaves stop the
        // recursion through the isLeaf check.
        boolean hasSortOrder = (this instanceof SortOrder);
        if (!hasSortOrder && !isLeaf()) {
            hasSortOrder =  (left != null && left.hasSortOrder()) ||
                    (right != null && right.hasSortOrder());
        }

        return hasSortOrder;
    }

    public static String operatorToString(int operator) {
        // operatorToString(3) gives "<" and operatorToString(-2) gives "IS NOT NULL"; a code
        // outside both arrays throws ArrayIndexOutOfBoundsException.
        if (operator >= NOOP) {
            return binaryOps[operator];
        } else {
            return unaryOps[-operator];
        }
    }

    public static SearchExpression columnEqValue(String table,
                                                 String column,
                                                 Object value)
    {
        return columnOpValue(table, column, value, EQUALS);
    }

    public static SearchExpression columnOpValue(String table,
                                                 String column,
                                                 Object value,
                                                 int operator)
    {
        // For a unary code such as ISNULL the value is ignored and only the column is wrapped, on
        // the left of the node.
        if (isUnaryOperator(operator)) {
            return columnOp(table, column, operator);
        }

        SearchExpression.Column c = new SearchExpression.Column(table, column);
        SearchExpression.Value v = new SearchExpression.Value(value);
        
        return new SearchExpression(c, v, operator);
    }

    public static SearchExpression columnInValue(String table,
                                                 String column,
                                                 Object[] values)
    {
        SearchExpression.Column c = new SearchExpression.Column(table, column);
        SearchExpression.InValue v = new SearchExpression.InValue(values);
        
        // A single IN node whose right side expands into one marker per array element.
        return new SearchExpression(c, v, IN);
    }

    public static SearchExpression columnOp(String table,
                                            String column,
                                            int unaryOperator)
    {
        SearchExpression.Column c = new SearchExpression.Column(table, column);

        // Binary codes other than NOOP make the unary constructor throw.
        return new SearchExpression(c, unaryOperator);
    }

    public static SearchExpression columnEqColumn(String leftTable,
                                                  String leftColumn,
                                                  String rightTable,
                                                  String rightColumn)
    {
        return columnOpColumn(leftTable, leftColumn, rightTable, rightColumn, EQUALS);
    }

    public static SearchExpression columnOpColumn(String leftTable,
                                                  String leftColumn,
                                                  String rightTable,
                                                  String rightColumn,
                                                  int operator)
    {
        SearchExpression.Column lc = new SearchExpression.Column(leftTable, leftColumn);
        SearchExpression.Column rc = new SearchExpression.Column(rightTable, rightColumn);

        return new SearchExpression(lc, rc, operator);
    }

    public static SearchExpression innerJoin(String leftTable,
                                             SearchExpression expr) 
    {
        // The InnerJoin leaf names the joined table and sits on the left, with the join condition
        // on the right under the JOIN code.
        return new SearchExpression(new InnerJoin(leftTable), expr, JOIN);
    }

    public static class InnerJoin extends SearchExpression {
        final public String table;

        public InnerJoin(String table) {
            this.table = table;
        }

        /**
         * Only the table name is passed on from this node; the column name given to the Query is a
         * fixed string.
         */
        public Query getQuery(QueryExecutor executor) {
            // Ugly. How to include join expression on left side?
            return new Query(table, "__DUMMY_COLUMN__", executor); 
        }
    }

    public static class Value extends SearchExpression {
        final public Object value;

        public Value(Object value) {
            this.value = value;
        }

        /**
         * One marker per value, which the matching setValue call binds at the index it receives.
         */
        public void getWhereClause(Query query, StringBuffer where, List orderByColumns) {
            where.append("?");
        }

        /**
         * With a null statement nothing is bound and only the index advances, which lets a caller
         * count markers; a valueId of 4 returns 5.
         */
        public int setValue(PreparedStatement statement, int valueId) throws SQLException {
            if (statement != null) {
                statement.setObject(valueId, value);
            }
            valueId++;

            return valueId;
        }

        public String toString() {
            return String.valueOf(value);
        }
    }

    public static class InValue extends SearchExpression {
        final public Object[] values;

        public InValue(Object[] values) {
            this.values = values;
        }

        /**
         * Writes a comma-separated marker list: three values give "(?,?,?)", and an empty array
         * gives "()".
         */
        public void getWhereClause(Query query, StringBuffer where, List orderByColumns) {
            where.append("(");
            for (int i = 0; i < values.length; i++) {
                where.append("?").append(i == values.length - 1 ? "" : ",");
            }

            where.append(")");
        }

        /**
         * Binds consecutive indices starting at valueId: three values from index 1 bind 1, 2 and 3
         * and return 4; with a null statement the index just moves past the array length.
         */
        public int setValue(PreparedStatement statement, int valueId) throws SQLException {
            if (statement != null) {
                for (int i = 0; i < values.length; i++, valueId++) {
                    statement.setObject(valueId, values[i]);
                }
            } else {
                valueId += values.length;
            }

            return valueId;
        }

        public String toString() {
            StringBuffer b = new StringBuffer();

            b.append("(");
            for (int i = 0; i < values.length; i++) {
                b.append(values[i]).append(i == values.length - 1 ? "" : ",");
            }
            b.append(")");

            return b.toString();
        }
    }

    public static class Column extends SearchExpression implements SortOrder {
        final public String table;
        final public String column;
        /**
         * Held within UNSORTED to ASCENDING (0 to 2) by setSortOrder, which the constructor also
         * goes through.
         */
        private int sortOrder;

        public Column(String table, String column) {
            this(table, column, UNSORTED);
        }

        public Column(String table, String column, int sortOrder) {
            this.table = table;
            this.column = column;
            setSortOrder(sortOrder);
        }
        
        public int getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(int sortOrder) {
            if (sortOrder < UNSORTED || sortOrder > ASCENDING)
                throw new IllegalArgumentException("invalid sort order: " +
                                                   sortOrder);
            this.sortOrder = sortOrder;
        }

        public Query getQuery(QueryExecutor executor) {
            return new Query(table, column, executor);
        }

        /**
         * The alias number comes from the query's id table rather than from the table field, so a
         * table id of 3 and column "name" give "t3.name".
         */
        public void getWhereClause(Query query, StringBuffer where, List orderByColumns) {
            StringBuffer aliasColumn = new StringBuffer();

            Table t = query.getIdTable();
            aliasColumn.append("t").append(t.getId()).append(".").append(column);
            where.append(aliasColumn);
            // A sorted column adds two consecutive entries to orderByColumns, the alias and then
            // "ASC" or "DESC", so the list holds alias and direction pairs.
            if (sortOrder > UNSORTED) {
                orderByColumns.add(aliasColumn.toString());
                orderByColumns.add((sortOrder == ASCENDING ? "ASC" : "DESC"));
            }
        }

        /**
         * Uses the table field, unlike the alias written into the SQL above.
         */
        public String toString() {
            return table + "." + column;
        }
    }

    /**
     * LIMIT is a postfix code, so the wrapped expression ends up on the left, and the unary
     * constructor's Limit check means limits cannot nest.
     */
    public static final class Limit extends SearchExpression {
        public final int limit;

        public final int offset;

        /**
         * Package-private, so code outside the package builds limits through the static limit
         * factories.
         */
        Limit(int limit, int offset,
                   SearchExpression expression) {
            super(expression, LIMIT);
            this.limit = limit;
            this.offset = offset;
        }

        /**
         * Prints only the LIMIT clause and not the wrapped expression: a limit of 10 with offset
         * 20 gives " LIMIT 10 OFFSET 20", with a leading space.
         */
        public String toString() {
            StringBuffer sql = new StringBuffer();
            getLimit(sql);
            
            return sql.toString();
        }

        public void getLimit(StringBuffer sql) {
            sql.append(" LIMIT ")
                    .append(String.valueOf(limit))
                    .append(" OFFSET ")
                    .append(String.valueOf(offset));
        }
    }

    public static SearchExpression limit(int limit,
                                         SearchExpression expression)
    {
        // Uses an offset of 0, so the first rows are returned.
        return limit(limit, 0, expression);
    }

    public static SearchExpression limit(int limit, int offset,
                                         SearchExpression expression)
    {
        return new Limit(limit, offset, expression);
    }

    /**
     * Returns the earlier position of the first '%' and the first '_', or -1 if neither occurs;
     * "ab_c%" gives 2, and a null string throws NullPointerException.
     */
    public static int indexOfFirstWildcard(String s) {
        int firstPercent = s.indexOf('%');
        int firstUnderscore = s.indexOf('_');

        // The first two branches handle a missing wildcard, so a -1 never wins the comparison
        // below.
        if (firstPercent == -1) {
            return firstUnderscore;
        } else if (firstUnderscore == -1) {
            return firstPercent;
        } else if (firstPercent < firstUnderscore) { 
            return firstPercent;
        } else {
            return firstUnderscore;
        }
    }
}
