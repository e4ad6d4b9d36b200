/*
 * Covers both directions of a grid field. generate writes the table from the field's value, and
 * the parser from createParser reads the same-named inputs back into rows. Both take Column and
 * Hidden from the field node in the same way. The parser pairs values by position, so all inputs
 * of one grid must be submitted in row order for the hidden and shown cells of a row to line up.
 */
package com.tellelor.wak.html;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The generator Field_Grid: the rows of a detail table (Grid = LINES { Column = LINE_ID, PRODUCT
 * Hidden = LINE_ID  EmptyRows = 3 }), one input per column named &lt;field&gt;.&lt;column&gt;, for
 * each row of the field's value and for EmptyRows more. Its parser gives the field back as a list
 * of rows (one list of column values each), leaving out the rows whose shown columns are all empty.
 */
public class GridFieldGenerator implements ElementGenerator, ParameterParserFactory {

    @Override
    public void generate(Context ctx) throws Exception {
        Action action = ctx.action;
        String name = action.getString(ctx.node);
        // Column fixes the column order for both the header and the rows: index k of a row belongs
        // to column k.
        List<String> columns = StringUtil.toStringVector(action.getString(ctx.node, "Column"));
        List<String> hidden = StringUtil.toStringVector(action.getString(ctx.node, "Hidden"));
        List<List<Object>> rows = new ArrayList<>();
        Object value = HtmlHelper.getInitialValue(action, name, ctx.node);
        // Any value that is not a List, null included, shows only the empty rows.
        if (value instanceof List) {
            rows.addAll((List<List<Object>>) value);
        }
        // Readonly grids get no empty rows. An EmptyRows value that is not a number throws
        // NumberFormatException.
        int emptyRows = ctx.readonly ? 0 : Integer.parseInt(StringUtil.nvlEx(action.getString(ctx.node, "EmptyRows"), "3"));
        for (int i = 0; i < emptyRows; i++) {
            rows.add(new ArrayList<>());
        }
        ctx.append("<table").append(ctx.cssClassAttribute()).append("><tr>");
        for (String column : columns) {
            if (!hidden.contains(column)) {
                // The title comes from the dictionary key field.column, e.g. LINES.PRODUCT; with
                // no text there, the column name is used.
                String title = action.getString(action.getDictionary(), name + "." + column);
                ctx.append("<th>").append(StringEscapeUtil.escapeHtml(title.isEmpty() ? column : title)).append("</th>");
            }
        }
        ctx.append("</tr>\n");
        for (List<Object> row : rows) {
            ctx.append("<tr>");
            // Hidden columns that come before the first shown column are written inside that cell,
            // since a tr may only hold cells.
            StringBuilder hiddenInputs = new StringBuilder();
            boolean first = true;
            for (int index = 0; index < columns.size(); index++) {
                // A row shorter than the column list gets empty inputs for the rest, which is how
                // the empty rows are drawn.
                String cell = StringEscapeUtil.escapeHtml(index < row.size() ? StringUtil.nvl(row.get(index), "") : "");
                String input = "<input name=\"" + StringEscapeUtil.escapeHtml(name + "." + columns.get(index)) + "\" value=\"" + cell + "\"";
                if (hidden.contains(columns.get(index))) {
                    hiddenInputs.append(input).append(" type=\"hidden\" />");
                    continue;
                }
                ctx.append("<td>").append(first ? hiddenInputs.toString() : "").append(input).append(" type=\"text\"").append(ctx.readonly ? " readonly=\"readonly\"" : "").append(" /></td>");
                first = false;
            }
            ctx.append("</tr>\n");
        }
        ctx.append("</table>");
    }

    @Override
    public ParameterParser createParser(final DictionaryNode fieldNode) {
        return new ParameterParser() {
            @Override
            public void parse(Action action, Map<String, Object> input, Map<String, Object> output) throws Exception {
                String name = action.getString(fieldNode);
                List<String> columns = StringUtil.toStringVector(action.getString(fieldNode, "Column"));
                List<String> hidden = StringUtil.toStringVector(action.getString(fieldNode, "Hidden"));
                List<List<String>> values = new ArrayList<>();
                // When no input of the grid arrived, the method returns before output gets an
                // entry for the field.
                boolean submitted = false;
                for (String column : columns) {
                    Object value = input.get(name + "." + column);
                    submitted |= value != null;
                    List<String> list = new ArrayList<>();
                    // A name may come as a String[] from several inputs, as a List or as one
                    // value; each becomes a list of strings, one per row.
                    if (value instanceof String[]) {
                        list.addAll(List.of((String[]) value));
                    } else if (value instanceof List) {
                        for (Object item : (List) value) {
                            list.add(String.valueOf(item));
                        }
                    } else if (value != null) {
                        list.add(String.valueOf(value));
                    }
                    values.add(list);
                }
                if (!submitted) {
                    return;
                }
                // The longest column sets the row count and shorter ones are padded with "".
                // Example with LINE_ID hidden: LINE_ID [1, 2] and PRODUCT [a, "", b] give three
                // rows. The middle one is dropped below, leaving [1, a] and ["", b].
                int rowCount = 0;
                for (List<String> list : values) {
                    rowCount = Math.max(rowCount, list.size());
                }
                List<List<Object>> rows = new ArrayList<>();
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    List<Object> row = new ArrayList<>();
                    boolean empty = true;
                    for (int index = 0; index < columns.size(); index++) {
                        String cell = rowIndex < values.get(index).size() ? values.get(index).get(rowIndex) : "";
                        row.add(cell);
                        // Only shown cells count: a row whose shown cells are all blank is dropped
                        // even when a hidden cell holds a value.
                        empty &= hidden.contains(columns.get(index)) || cell.trim().isEmpty();
                    }
                    if (!empty) {
                        rows.add(row);
                    }
                }
                output.put(name, rows);
            }
        };
    }
}
