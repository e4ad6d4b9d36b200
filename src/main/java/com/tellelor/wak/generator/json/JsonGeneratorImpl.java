/*
 * Counts the whole result set, then walks only the requested page with ResultSetIterator. It
 * builds the reply in one StringBuilder that is written in a single call. quote is also used by
 * the table material generator, so names are escaped the same way there.
 */
package com.tellelor.wak.generator.json;

import com.tellelor.util.Global;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.Action;
import com.tellelor.wak.mgr.ResultSetIterator;

import java.sql.ResultSet;
import java.util.Date;

/**
 * Writes a page of rows for an ajax table:
 * {"draw":…,"recordsTotal":n,"recordsFiltered":n,"startRowIndex":s,"data":[{"FIELD":value,…},…]}
 * where startRowIndex is 1 based, each row's keys are the field names and dates are written in
 * Global.DATE_TIME_FORMAT.
 */
public class JsonGeneratorImpl implements JsonGenerator {

    @Override
    public void generate(JsonGeneratorParams params, ResultSet rs) throws Exception {
        // Jumping to the last row yields the total and needs a scrollable result set; an empty one
        // gives 0. beforeFirst rewinds before the iterator reads. The same total is written as
        // recordsFiltered, since nothing is filtered here.
        rs.last();
        int total = rs.getRow();
        rs.beforeFirst();
        String draw = ((Action) params.caller).getRequest().getParameter("draw");
        StringBuilder json = new StringBuilder("{");
        // draw is echoed only when it is all digits, so no other request text reaches the JSON;
        // otherwise the key is left out.
        if (draw != null && draw.matches("\\d+")) {
            json.append("\"draw\":").append(draw).append(',');
        }
        json.append("\"recordsTotal\":").append(total).append(",\"recordsFiltered\":").append(total)
                .append(",\"startRowIndex\":").append(params.startRowIndex + 1).append(",\"data\":[");
        ResultSetIterator iterator = new ResultSetIterator(rs, params.columnTypes, params.startRowIndex, params.maxRowFetched);
        boolean firstRow = true;
        while (iterator.hasNext()) {
            Object[] row = iterator.next();
            json.append(firstRow ? "{" : ",{");
            firstRow = false;
            for (int i = 0; i < params.columnCount; i++) {
                // Without fieldList the keys are FIELD_0, FIELD_1 and so on.
                String name = params.fieldList == null ? "FIELD_" + i : params.fieldList.get(i).getNodeName();
                json.append(i > 0 ? "," : "").append(quote(name)).append(':').append(value(row[i]));
            }
            json.append('}');
        }
        params.output.write(json.append("]}").toString());
    }

    /**
     * Numbers are written bare, dates as quoted text, null as JSON null, and anything else as a
     * quoted String.valueOf.
     */
    private static String value(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof Number) {
            return String.valueOf(value);
        } else if (value instanceof Date) {
            return quote(StringUtil.format((Date) value, Global.DATE_TIME_FORMAT));
        }
        return quote(String.valueOf(value));
    }

    /**
     * The text as a JSON string.
     */
    public static String quote(String text) {
        // The \' that the Java-style escaping produces is turned back into a plain ', which JSON
        // does not accept as an escape.
        return "\"" + StringEscapeUtil.escapeJavaIgnoreWideCharacter(text).replace("\\'", "'") + "\"";
    }
}
