package com.tellelor.wak.mgr;

import com.tellelor.wak.DBAction;

import java.sql.ResultSet;
import java.util.List;

/**
 * Walks the rows of a result set from startRow (0 based), at most maxRows of them, giving each as
 * an array of typed values: Long for DBAction.TYPE_INTEGER, Double for TYPE_FLOAT, a date for
 * TYPE_DATE, else a String. Works on forward-only result sets.
 */
public class ResultSetIterator {
    private final ResultSet rs;
    private final List<Integer> columnTypes;
    private final int maxRows;
    private int returned = 0;
    private Boolean available;

    public ResultSetIterator(ResultSet rs, List<Integer> columnTypes, int startRow, int maxRows) throws Exception {
        this.rs = rs;
        this.columnTypes = columnTypes;
        this.maxRows = maxRows;
        for (int i = 0; i < startRow && rs.next(); i++) {
            // skipped
        }
    }

    public boolean hasNext() throws Exception {
        if (available == null) {
            available = returned < maxRows && rs.next();
        }
        return available;
    }

    public Object[] next() throws Exception {
        if (!hasNext()) {
            throw new IllegalStateException("No more rows");
        }
        available = null;
        returned++;
        return readRow(rs, columnTypes);
    }

    /**
     * The current row of the result set as typed values.
     */
    public static Object[] readRow(ResultSet rs, List<Integer> columnTypes) throws Exception {
        Object[] row = new Object[columnTypes.size()];
        for (int i = 0; i < row.length; i++) {
            int column = i + 1;
            switch (columnTypes.get(i)) {
                case DBAction.TYPE_INTEGER:
                    long longValue = rs.getLong(column);
                    row[i] = rs.wasNull() ? null : longValue;
                    break;
                case DBAction.TYPE_FLOAT:
                    double doubleValue = rs.getDouble(column);
                    row[i] = rs.wasNull() ? null : doubleValue;
                    break;
                case DBAction.TYPE_DATE:
                    row[i] = rs.getTimestamp(column);
                    break;
                default:
                    row[i] = rs.getString(column);
            }
        }
        return row;
    }
}
