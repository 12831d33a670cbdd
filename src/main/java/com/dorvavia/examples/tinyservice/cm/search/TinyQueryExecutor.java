/*
 * Runs content searches without SQL. transform rewrites each content expression into column
 * conditions on the content, component and reference tables and keeps the result in _search.
 * executeQuery then walks each handled major and minor in the storage, tests each committed
 * version against that tree through a Row, sorts the matches and cuts them to the limit. transform
 * must therefore run before executeQuery, and reset clears the kept search and the table counter
 * between searches. A Row reads component and reference data only when a join in the search asks
 * for it, and all comparisons share compareValues.
 */
package com.dorvavia.examples.tinyservice.cm.search;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.CommittedBy;
import com.dorvavia.cm.search.db.CommittedTime;
import com.dorvavia.cm.search.db.ComponentValue;
import com.dorvavia.cm.search.db.ContentSearchExpression;
import com.dorvavia.cm.search.db.LockedBy;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.Minor;
import com.dorvavia.cm.search.db.OrderByContentId;
import com.dorvavia.cm.search.db.ReferringTo;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.SortOrder;
import com.dorvavia.cm.search.db.Version;
import com.dorvavia.cm.search.db.impl.Query;
import com.dorvavia.cm.search.db.impl.QueryExecutor;
import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.examples.tinyservice.cm.content.TinyContentService;
import com.dorvavia.examples.tinyservice.cm.content.TinyPersistentStorage;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The tiny repository's database search. It has no SQL database: the search is transformed to columns
 * of the tables content (major, minor, version, committed, committedBy, latest, lockedBy), component
 * and reference (groupname, name, value / major, minor), and executeQuery evaluates it on each
 * committed content version in the storage. LockedBy needs the lock service.
 */
public class TinyQueryExecutor implements QueryExecutor, Transformer
{
    public static final String CONTENT = "content";
    public static final String COMPONENT = "component";
    public static final String REFERENCE = "reference";

    /**
     * Returned by getKey and getJoinKey whatever table names are given; major, minor and version
     * together identify one content version, the unit each Row stands for.
     */
    private static final List CONTENT_KEY = Arrays.asList(new String[] { "major", "minor", "version" });

    private final TinyPersistentStorage _storage;
    private final MajorService _majorService;
    private final LockService _lockService;
    /** Reads the default stage version (view 1); set by the legacy service's search. */
    public TinyContentService _contentService;
    /**
     * Counts up from 0 after reset; getNextTableId pre-increments, so the first id after a reset
     * is 1.
     */
    private int _tableId;
    /**
     * The last transformed tree, read by executeQuery instead of its statement argument; while it
     * is null, for example before transform runs, every committed version matches.
     */
    private SearchExpression _search;

    public TinyQueryExecutor(TinyPersistentStorage storage, MajorService majorService, LockService lockService)
    {
        _storage = storage;
        _majorService = majorService;
        _lockService = lockService;
    }

    public void reset()
    {
        _tableId = 0;
        _search = null;
    }

    /** Replaces each content expression by its columns; the result is the search executeQuery runs. */
    public SearchExpression transform(SearchExpression expression)
    {
        // Kept so that executeQuery, which gets only a statement it does not use, evaluates this
        // same tree.
        _search = transformTree(expression);
        return _search;
    }

    /**
     * Rebuilds the tree bottom-up. Columns, values, value lists and join markers are kept as they
     * are, and a content expression is replaced by what its own transform returns with this object
     * as the Transformer. A Limit keeps its limit and offset over its transformed left side, and
     * any other node is rebuilt with its operator over transformed children.
     */
    private SearchExpression transformTree(SearchExpression e)
    {
        if (e == null || e instanceof SearchExpression.Column || e instanceof SearchExpression.Value
            || e instanceof SearchExpression.InValue || e instanceof SearchExpression.InnerJoin) {
            return e;
        }
        if (e instanceof ContentSearchExpression) {
            return ((ContentSearchExpression) e).transform(this);
        }
        if (e instanceof SearchExpression.Limit) {
            SearchExpression.Limit limit = (SearchExpression.Limit) e;
            return SearchExpression.limit(limit.limit, limit.offset, transformTree(e.getLeft()));
        }
        return new SearchExpression(transformTree(e.getLeft()), transformTree(e.getRight()), e.getOperator());
    }

    /**
     * Only content on the left may join, and only to component or reference; matches evaluates
     * such a join by reading the version's own rows.
     */
    public boolean isJoinable(String leftTable, String rightTable)
    {
        return CONTENT.equals(leftTable) && (COMPONENT.equals(rightTable) || REFERENCE.equals(rightTable));
    }

    public List getKey(String tableName)
    {
        return CONTENT_KEY;
    }

    public List getJoinKey(String leftTable, String rightTable)
    {
        return CONTENT_KEY;
    }

    public int getNextTableId()
    {
        return ++_tableId;
    }

    public PreparedStatement prepareStatement(String from, SearchExpression.Limit limit) throws SQLException
    {
        // There is nothing to prepare, so callers get this SQLException, and executeQuery accepts
        // any q, including null.
        throw new SQLException("The tiny repository has no SQL database; executeQuery evaluates the search");
    }

    /** Sorting is done on the versions found, so no columns are added to a select. */
    public List getSelectColumns(Query query)
    {
        return Collections.EMPTY_LIST;
    }

    public int getSelectColumnsSortOrder()
    {
        return SortOrder.UNSORTED;
    }

    public boolean doCountOnly()
    {
        return false;
    }

    public boolean countWithSubselect()
    {
        return false;
    }

    public boolean subselectNeedsName()
    {
        return false;
    }

    /**
     * The ids (VersionedContentId) of the committed versions that the last transformed search matches,
     * sorted by its sorted columns and then by content id, within limit. There is no statement: q is
     * not used.
     */
    public Collection executeQuery(PreparedStatement q, SearchExpression.Limit limit) throws SQLException
    {
        // A Limit at the root is peeled off so that matches sees the search itself. That root
        // Limit is used only when the caller passes no limit, so a limit given by the caller wins.
        SearchExpression search = _search instanceof SearchExpression.Limit ? _search.getLeft() : _search;
        if (limit == null && _search instanceof SearchExpression.Limit) {
            limit = (SearchExpression.Limit) _search;
        }
        List<Row> found = new ArrayList<Row>();
        try {
            // Every minor from 0 up to the storage's next minor is tried for each handled major,
            // and a minor whose history reads as null is skipped.
            for (MajorInfo major : _majorService.getHandledMajors()) {
                int next = _storage.readNextMinor(major.getId());
                for (int minor = 0; minor < next; minor++) {
                    ContentHistory history = _storage.readContentHistory(new StdContentId(major.getId(), minor));
                    if (history == null) {
                        continue;
                    }
                    // Each version in the history becomes a Row, but only versions with a
                    // committer are kept, so uncommitted versions never appear in the result.
                    for (VersionInfo version : history.getVersionInfos()) {
                        Row row = new Row(history, version);
                        if (version.getCommittedBy() != null && (search == null || row.matches(search, null))) {
                            found.add(row);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Storage read failures reach the caller as SQLException, the only checked type this
            // method declares.
            throw new SQLException("Could not read the content storage", e);
        }
        // Sorted columns are gathered in left-to-right order, so the first one found decides first
        // and later ones only break its ties.
        final List<SearchExpression.Column> sorted = new ArrayList<SearchExpression.Column>();
        collectSorted(search, sorted);
        Collections.sort(found, new Comparator<Row>() {
            public int compare(Row a, Row b)
            {
                for (SearchExpression.Column column : sorted) {
                    int c = compareValues(a.sortValue(column), b.sortValue(column));
                    if (c != 0) {
                        // Descending flips the comparison for that column only; because
                        // compareValues puts null first, nulls come first when ascending and last
                        // when descending.
                        return column.getSortOrder() == SortOrder.DESCENDING ? -c : c;
                    }
                }
                // Ties, and searches without sorted columns, fall back to major, minor and version
                // ascending, which gives a total order. Example: minor 5 at version 3 comes before
                // minor 10 at version 1 of the same major, because minors compare as numbers and 5
                // < 10.
                int c = compareValues(a.value("major", null), b.value("major", null));
                c = c != 0 ? c : compareValues(a.value("minor", null), b.value("minor", null));
                return c != 0 ? c : compareValues(a.value("version", null), b.value("version", null));
            }
        });
        // Offset and limit are clamped to the list size. With 7 found, offset 5 and limit 10 give
        // from 5 and to 7, so two ids; offset 9 gives from = to = 7 and an empty list.
        int from = limit == null ? 0 : Math.min(limit.offset, found.size());
        int to = limit == null ? found.size() : Math.min(from + limit.limit, found.size());
        List<VersionedContentId> ids = new ArrayList<VersionedContentId>();
        for (Row row : found.subList(from, to)) {
            // Each id is built from the version's real content id and its numbered version, so a
            // version matched through latest or defaultStage is still reported by its number.
            ids.add(new VersionedContentId(row._version.getRealContentId().getMajor(),
                row._version.getRealContentId().getMinor(), row._version.getVersion()));
        }
        return ids;
    }

    /**
     * Depth-first walk, left before right, collecting columns that have a sort order. Join markers
     * are not entered, but the condition on the right of a join node is, so sorted component and
     * reference columns are found.
     */
    private static void collectSorted(SearchExpression e, List<SearchExpression.Column> sorted)
    {
        if (e instanceof SearchExpression.Column) {
            if (((SearchExpression.Column) e).getSortOrder() != SortOrder.UNSORTED) {
                sorted.add((SearchExpression.Column) e);
            }
        } else if (e != null && !(e instanceof SearchExpression.InnerJoin)) {
            collectSorted(e.getLeft(), sorted);
            collectSorted(e.getRight(), sorted);
        }
    }

    /** One committed content version; its components and references are read when a search needs them. */
    private class Row
    {
        final ContentHistory _history;
        final VersionInfo _version;
        /**
         * Read from storage on the first join and reused by later joins on this version.
         */
        private ContentDataRead _data;
        /** The component or reference row that matched the join of each sorted column, for sorting by it. */
        private final Map<SearchExpression.Column, Map<String, Object>> _matched =
            new HashMap<SearchExpression.Column, Map<String, Object>>();

        Row(ContentHistory history, VersionInfo version)
        {
            _history = history;
            _version = version;
        }

        /**
         * Content columns come from the version itself. Component or reference columns come from
         * the row remembered when a join matched, and they are null when no join matched, which
         * sorts first when ascending.
         */
        Object sortValue(SearchExpression.Column column)
        {
            if (CONTENT.equals(column.table)) {
                return value(column.column, null);
            }
            Map<String, Object> joined = _matched.get(column);
            return joined == null ? null : joined.get(column.column);
        }

        /**
         * A column of the joined row wins over the content's own column, so inside a reference
         * join major and minor are the referred id, not this version's. The other columns are
         * derived from the version on each call.
         */
        Object value(String column, Map<String, Object> joined)
        {
            if (joined != null && joined.containsKey(column)) {
                return joined.get(column);
            }
            if ("major".equals(column)) {
                return Integer.valueOf(_version.getRealContentId().getMajor());
            } else if ("minor".equals(column)) {
                return Integer.valueOf(_version.getRealContentId().getMinor());
            } else if ("version".equals(column)) {
                return Integer.valueOf(_version.getVersion());
            } else if ("committed".equals(column)) {
                return Long.valueOf(_version.getCommittedTime());
            } else if ("committedBy".equals(column)) {
                return _version.getCommittedBy();
            } else if ("latest".equals(column)) {
                // True only for the version whose real id equals the history's latest committed
                // id.
                return Boolean.valueOf(_version.getRealContentId().equals(_history.getLatestCommittedId()));
            } else if ("defaultStage".equals(column)) {
                // Asks the content service what view 1 shows and compares real ids, so
                // _contentService must be set; transformVersion only emits this column when it is.
                ContentTransfer onView = _contentService.getContent(_history.getContentId(), 1, -1, null, StdCMSubject.NOBODY_CALLER);
                return Boolean.valueOf(_version.getRealContentId().equals(onView.getRealContentId()));
            } else if ("lockedBy".equals(column)) {
                try {
                    LockInfo lock = _lockService.getLock(_history.getContentId(), StdCMSubject.NOBODY_CALLER);
                    // No lock, or a lock without a locker, reads as null, so NOT_ISNULL on
                    // lockedBy keeps only locked content.
                    return lock == null || lock.getLocker() == null ? null : lock.getLocker().getPrincipal();
                } catch (Exception e) {
                    // Wrapped unchecked because value declares no checked exception; it leaves
                    // executeQuery as IllegalStateException, not SQLException.
                    throw new IllegalStateException("Could not read the lock of " + _history.getContentId(), e);
                }
            }
            throw new IllegalArgumentException("No column " + column);
        }

        /**
         * Evaluates one node for this version, where joined is the component or reference row in
         * scope and null outside a join. AND and OR short-circuit, so a join on a skipped side
         * never reads content data.
         */
        boolean matches(SearchExpression e, Map<String, Object> joined) throws IOException
        {
            int op = e.getOperator();
            if (op == SearchExpression.AND) {
                return matches(e.getLeft(), joined) && matches(e.getRight(), joined);
            } else if (op == SearchExpression.OR) {
                return matches(e.getLeft(), joined) || matches(e.getRight(), joined);
            } else if (op == SearchExpression.JOIN) {
                // A join holds when any row of the joined table satisfies its condition. The first
                // such row is remembered for each sorted column inside the condition, and sorting
                // then uses that row's values.
                String table = ((SearchExpression.InnerJoin) e.getLeft()).table;
                for (Map<String, Object> part : joined(table)) {
                    if (matches(e.getRight(), part)) {
                        List<SearchExpression.Column> sorted = new ArrayList<SearchExpression.Column>();
                        collectSorted(e.getRight(), sorted);
                        for (SearchExpression.Column column : sorted) {
                            _matched.put(column, part);
                        }
                        return true;
                    }
                }
                return false;
            } else if (e.prefixOperator()) {
                return !matches(e.getRight(), joined);
            } else if (op == SearchExpression.ISNULL || op == SearchExpression.NOT_ISNULL) {
                // Only the left operand counts: ISNULL holds when it is null, and NOT_ISNULL when
                // it is not.
                return (operand(e.getLeft(), joined) == null) == (op == SearchExpression.ISNULL);
            } else if (e.isLeaf()) {
                // a column alone only sorts
                return true;
            }
            Object left = operand(e.getLeft(), joined);
            // IN holds when any listed value compares equal to the left operand; a null left
            // operand matches a null in the list, since compareValues treats two nulls as equal.
            if (op == SearchExpression.IN) {
                for (Object value : ((SearchExpression.InValue) e.getRight()).values) {
                    if (compareValues(left, value) == 0) {
                        return true;
                    }
                }
                return false;
            }
            Object right = operand(e.getRight(), joined);
            // Any other comparison with a null side is false, and this also holds for NOT_EQUALS
            // and NOT_LIKE.
            if (left == null || right == null) {
                return false;
            }
            if (op == SearchExpression.LIKE || op == SearchExpression.NOT_LIKE) {
                // LIKE becomes a regex that must match the whole text: the pattern is quoted, each
                // % closes the quote, adds .* and reopens it, and each _ does the same with a
                // single dot. Example: ab%c_ becomes \Qab\E.*\Qc\E.\Q\E, which matches abXYc1.
                String regex = Pattern.quote(right.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return left.toString().matches(regex) == (op == SearchExpression.LIKE);
            }
            // Numbers compare by long value and everything else by text, so Integer 5 equals Long
            // 5.
            int c = compareValues(left, right);
            switch (op) {
            case SearchExpression.EQUALS: return c == 0;
            case SearchExpression.NOT_EQUALS: return c != 0;
            case SearchExpression.LESS_THAN: return c < 0;
            case SearchExpression.LESS_THAN_OR_EQ: return c <= 0;
            case SearchExpression.GREATER_THAN: return c > 0;
            case SearchExpression.GREATER_THAN_OR_EQ: return c >= 0;
            default: throw new IllegalArgumentException("Unsupported operator in " + e);
            }
        }

        /**
         * An operand is either a literal value or a column resolved through value, so inside a
         * join the joined row's column is used when present.
         */
        private Object operand(SearchExpression e, Map<String, Object> joined)
        {
            if (e instanceof SearchExpression.Value) {
                return ((SearchExpression.Value) e).value;
            }
            return value(((SearchExpression.Column) e).column, joined);
        }

        /** The rows of table component or reference of this version. */
        private List<Map<String, Object>> joined(String table) throws IOException
        {
            if (_data == null) {
                _data = _storage.readContent(_version.getRealContentId());
            }
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            boolean references = REFERENCE.equals(table);
            // Each name in each group becomes one row with groupname and name. References add the
            // major and minor of the referred id, both null when there is none, and components add
            // their value.
            String[] groups = references ? _data.getContentReferenceGroupNames() : _data.getComponentGroupNames();
            for (String group : groups) {
                for (String name : references ? _data.getContentReferenceNames(group) : _data.getComponentNames(group)) {
                    Map<String, Object> row = new HashMap<String, Object>();
                    row.put("groupname", group);
                    row.put("name", name);
                    if (references) {
                        ContentId id = _data.getContentReference(group, name);
                        row.put("major", id == null ? null : Integer.valueOf(id.getMajor()));
                        row.put("minor", id == null ? null : Integer.valueOf(id.getMinor()));
                    } else {
                        row.put("value", _data.getComponent(group, name));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /**
     * Null orders before any value and two nulls are equal. Two Numbers compare by longValue, and
     * all other pairs compare by toString, so Integer 10 against the string 9 puts 10 first.
     */
    private static int compareValues(Object a, Object b)
    {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return x < y ? -1 : (x == y ? 0 : 1);
        }
        return a.toString().compareTo(b.toString());
    }

    public SearchExpression transformComponentValue(ComponentValue value)
    {
        // Each given part of the component becomes a condition on the joined component row, and
        // parts left null are dropped by and. The value condition is kept with a null value when
        // its operator is unary.
        SearchExpression e = and(and(
            value.group == null ? null : SearchExpression.columnOpValue(COMPONENT, "groupname", value.group, value.getGroupOp()),
            value.name == null ? null : SearchExpression.columnOpValue(COMPONENT, "name", value.name, value.getNameOp())),
            value.value == null && !SearchExpression.isUnaryOperator(value.getValueOp()) ? null
                : SearchExpression.columnOpValue(COMPONENT, "value", value.value, value.getValueOp()));
        if (value.getSortOrder() != SortOrder.UNSORTED) {
            // a column alone only sorts: the versions are sorted by the value of the matched component
            e = and(e, new SearchExpression.Column(COMPONENT, "value", value.getSortOrder()));
        }
        // With no condition at all, a bare name column is joined, and a lone column matches, so
        // the join holds for any version with at least one component.
        return SearchExpression.innerJoin(COMPONENT, e != null ? e : new SearchExpression.Column(COMPONENT, "name"));
    }

    public SearchExpression transformReferringTo(ReferringTo referringTo)
    {
        // The referred id becomes equality on both major and minor of the reference row; inside
        // the join these are read from that row, not from the version.
        SearchExpression e = and(and(
            referringTo.group == null ? null
                : SearchExpression.columnOpValue(REFERENCE, "groupname", referringTo.group, referringTo.getGroupOp()),
            referringTo.name == null ? null
                : SearchExpression.columnOpValue(REFERENCE, "name", referringTo.name, referringTo.getNameOp())),
            referringTo.referringTo == null ? null
                : SearchExpression.columnEqValue(REFERENCE, "major", Integer.valueOf(referringTo.referringTo.getMajor()))
                    .and(SearchExpression.columnEqValue(REFERENCE, "minor",
                        Integer.valueOf(referringTo.referringTo.getMinor()))));
        // As for components, an empty condition matches any version with at least one reference.
        return SearchExpression.innerJoin(REFERENCE, e != null ? e : new SearchExpression.Column(REFERENCE, "name"));
    }

    public SearchExpression transformMajor(Major major)
    {
        // A list of majors becomes IN over their Integer values; otherwise the single major is
        // compared with its operator.
        if (major.majors != null) {
            Integer[] majors = new Integer[major.majors.length];
            for (int i = 0; i < majors.length; i++) {
                majors[i] = Integer.valueOf(major.majors[i]);
            }
            return SearchExpression.columnInValue(CONTENT, "major", majors);
        }
        return SearchExpression.columnOpValue(CONTENT, "major", Integer.valueOf(major.major), major.majorOp);
    }

    public SearchExpression transformMinor(Minor minor)
    {
        return SearchExpression.columnOpValue(CONTENT, "minor", Integer.valueOf(minor.minor), minor.minorOp);
    }

    /** Numbered versions, the latest committed one (-8) and the default stage (-1001); other meta versions are not kept. */
    public SearchExpression transformVersion(Version version)
    {
        // The latest committed version is matched through the derived latest column rather than a
        // version number.
        if (version.version == VersionedContentId.LATEST_COMMITTED_VERSION) {
            return SearchExpression.columnEqValue(CONTENT, "latest", Boolean.TRUE);
        }
        // Without a content service, the default stage number is negative and so is rejected by
        // the next check.
        if (version.version == VersionedContentId.DEFAULT_STAGE_VERSION && _contentService != null) {
            return SearchExpression.columnEqValue(CONTENT, "defaultStage", Boolean.TRUE);
        }
        if (version.version < 0) {
            throw new IllegalArgumentException("The tiny repository has no " + version);
        }
        return SearchExpression.columnOpValue(CONTENT, "version", Integer.valueOf(version.version), version.versionOp);
    }

    public SearchExpression transformLockedBy(LockedBy lockedBy)
    {
        // Without a lock service, the search fails here at transform time rather than during
        // execution.
        if (_lockService == null) {
            throw new IllegalArgumentException("No lock service to search " + lockedBy);
        }
        // No locker means any lock, so lockedBy only has to be non-null.
        return lockedBy.locker == null ? SearchExpression.columnOp(CONTENT, "lockedBy", SearchExpression.NOT_ISNULL)
            : SearchExpression.columnEqValue(CONTENT, "lockedBy", lockedBy.locker.getPrincipalIdString());
    }

    public SearchExpression transformCommittedBy(CommittedBy committedBy)
    {
        return SearchExpression.columnEqValue(CONTENT, "committedBy", committedBy.committedBy.getPrincipalIdString());
    }

    public SearchExpression transformCommittedTime(CommittedTime committedTime)
    {
        // The committed column carries the time expression's sort order, so one expression both
        // filters by time and, when sorted, orders the result.
        return new SearchExpression(new SearchExpression.Column(CONTENT, "committed", committedTime.getSortOrder()),
            new SearchExpression.Value(Long.valueOf(committedTime.committed)), committedTime.committedOp);
    }

    public SearchExpression transformOrderByContentId(OrderByContentId order)
    {
        // Sorts by minor only; the major, minor and version fallback in executeQuery breaks the
        // remaining ties.
        return new SearchExpression.Column(CONTENT, "minor", order.getSortOrder());
    }

    private static SearchExpression and(SearchExpression a, SearchExpression b)
    {
        // Null stands for no condition: with one side null the other side is returned, and two
        // nulls give null.
        return a == null ? b : (b == null ? a : a.and(b));
    }
}
