package com.tellelor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for lists of rows (2-D lists).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CollectionUtil {

    public static List convert1DVectorTo2DVector(List values) {
        List result = new ArrayList();
        for (Object value : values) {
            List row = new ArrayList();
            row.add(value);
            result.add(row);
        }
        return result;
    }

    public static List getColumnDataFrom2DVector(List rows, int column) {
        List result = new ArrayList();
        for (Object row : rows) {
            result.add(((List) row).get(column));
        }
        return result;
    }

    /**
     * Groups rows by the value of columns[0], then inside each group by columns[1], and so on.
     * Each group is a row [key, children]; the children of the last level are the original rows.
     * Groups keep the order in which their keys first appear; flags does not change the grouping.
     */
    public static List merge2DVector(List rows, int[] columns, boolean[] flags) {
        return merge(rows, columns, flags, 0);
    }

    private static List merge(List rows, int[] columns, boolean[] flags, int level) {
        if (level >= columns.length) {
            return new ArrayList(rows);
        }
        List result = new ArrayList();
        Map<Object, List> groups = new LinkedHashMap<>();
        for (Object row : rows) {
            // a row too short for the column groups under an empty key
            Object key = columns[level] < ((List) row).size() ? ((List) row).get(columns[level]) : "";
            groups.computeIfAbsent(key, k -> new ArrayList()).add(row);
        }
        for (Object key : groups.keySet()) {
            List group = new ArrayList();
            group.add(key);
            group.add(merge(groups.get(key), columns, flags, level + 1));
            result.add(group);
        }
        return result;
    }
}
