package com.tellelor.wak.analyzer;

import com.tellelor.wak.model.HierachyData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups rows by the group columns, in their order, into a HierachyData tree: the node at level L
 * (the root is level 0) has one child per value of group column L, in the order the values first
 * appear; the leaves (level n, n group columns) hold the rows. Each inner node has a totalData:
 * its rows added up over group column L, shaped like a child (still grouped by the later
 * columns), with one summed row per leaf. Number columns are summed, other columns of a total row
 * are empty, except the group columns, which keep the first row's values.
 *
 * With a group separation index s &gt; 0, the group columns from s on become column headers
 * (getColumnHeaderStructure: the values per level, each level ending with TOTAL_SIGN), and a node
 * from level s down fills one table row.
 */
public class GroupingAnalyzer implements DataAnalyzer {
    /**
     * Key of the total columns in the column header structure, compared by identity.
     */
    public static final Object TOTAL_SIGN = new Object() {
        @Override
        public String toString() {
            return "TOTAL";
        }
    };

    private List<Integer> groupColumnIndexes = Collections.emptyList();
    private int groupSeparationIndex = -1;
    private boolean removeUnnecessaryTotalData;
    private int columnCount;
    private List<Object[]> rows;
    private HierachyData root;
    private Map<Object, Map> columnHeaderStructure;

    public void setGroupColumnIndexes(List<Integer> groupColumnIndexes) {
        this.groupColumnIndexes = groupColumnIndexes;
    }

    public void setGroupSeparationIndex(int groupSeparationIndex) {
        this.groupSeparationIndex = groupSeparationIndex;
    }

    /**
     * Leaves out the total of a group that has a single child (it would repeat the child).
     */
    public void setRemoveUnnecessaryTotalData(boolean removeUnnecessaryTotalData) {
        this.removeUnnecessaryTotalData = removeUnnecessaryTotalData;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    @Override
    public void begin() {
        rows = new ArrayList<>();
    }

    @Override
    public void analyze(Object[] row) {
        rows.add(row);
    }

    @Override
    public void end() {
        root = build(rows, 0, false);
        columnHeaderStructure = groupSeparationIndex > 0 ? header(rows, groupSeparationIndex) : null;
    }

    @Override
    public Object getAnalyzedData() {
        return root;
    }

    public Map<Object, Map> getColumnHeaderStructure() {
        return columnHeaderStructure;
    }

    private HierachyData build(List<Object[]> rows, int level, boolean total) {
        HierachyData node = new HierachyData();
        boolean inOneRow = groupSeparationIndex > 0 && level >= groupSeparationIndex;
        if (level == groupColumnIndexes.size()) {
            node.rows = total ? new ArrayList<>(Collections.singletonList(sum(rows))) : new ArrayList<>(rows);
            node.totalRowCount = inOneRow ? 1 : node.rows.size();
            return node;
        }
        Map<Object, List<Object[]>> groups = group(rows, groupColumnIndexes.get(level));
        for (Map.Entry<Object, List<Object[]>> entry : groups.entrySet()) {
            HierachyData child = build(entry.getValue(), level + 1, total);
            child.hierachyKey = entry.getKey();
            node.addChild(child);
            node.totalRowCount += child.totalRowCount;
        }
        if (!rows.isEmpty() && !(removeUnnecessaryTotalData && groups.size() == 1)) {
            node.totalData = build(rows, level + 1, true);
            node.totalRowCount += node.totalData.totalRowCount;
        }
        if (inOneRow) {
            node.totalRowCount = 1;
        }
        return node;
    }

    private Map<Object, Map> header(List<Object[]> rows, int groupIndex) {
        Map<Object, Map> map = new LinkedHashMap<>();
        boolean last = groupIndex == groupColumnIndexes.size() - 1;
        for (Map.Entry<Object, List<Object[]>> entry : group(rows, groupColumnIndexes.get(groupIndex)).entrySet()) {
            map.put(entry.getKey(), last ? new LinkedHashMap<>() : header(entry.getValue(), groupIndex + 1));
        }
        map.put(TOTAL_SIGN, last ? new LinkedHashMap<>() : header(rows, groupIndex + 1));
        return map;
    }

    private static Map<Object, List<Object[]>> group(List<Object[]> rows, int column) {
        Map<Object, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            groups.computeIfAbsent(row[column], k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /**
     * One row: the sum of each number column (a Long when every value is a whole number), the
     * first row's value in each group column, empty elsewhere.
     */
    private Object[] sum(List<Object[]> rows) {
        int width = rows.isEmpty() ? columnCount : rows.get(0).length;
        Object[] result = new Object[width];
        for (int column = 0; column < width; column++) {
            if (groupColumnIndexes.contains(column)) {
                result[column] = rows.isEmpty() ? null : rows.get(0)[column];
                continue;
            }
            boolean numbers = false;
            boolean whole = true;
            long longSum = 0;
            double doubleSum = 0;
            for (Object[] row : rows) {
                Object value = row[column];
                if (value == null) {
                    continue;
                }
                if (!(value instanceof Number)) {
                    numbers = false;
                    break;
                }
                numbers = true;
                whole = whole && (value instanceof Long || value instanceof Integer || value instanceof Short);
                longSum += ((Number) value).longValue();
                doubleSum += ((Number) value).doubleValue();
            }
            result[column] = !numbers ? null : whole ? (Object) longSum : (Object) doubleSum;
        }
        return result;
    }
}
