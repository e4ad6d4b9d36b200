/*
 * Streams the query rows into a delimited text file: an optional title row, then one line per row
 * read through ResultSetIterator. Both go through the same writer, which skips hidden columns and
 * quotes values that would break the layout.
 */
package com.tellelor.wak.generator.csv;

import com.tellelor.util.Global;
import com.tellelor.wak.Action;
import com.tellelor.wak.mgr.ResultSetIterator;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.text.Format;

/**
 * Writes the rows (from startRowIndex, at most maxRowFetched) to outputPath in Global.ENCODING:
 * the header of field titles unless generateHeader is false, the fields separated by EOF and each
 * row ended by EOR, hidden columns left out, values formatted. A value holding EOF, EOR or a
 * quote is quoted, its quotes doubled.
 */
public class ResultSetDataCsvGeneratorImpl implements ResultSetDataCsvGenerator {

    @Override
    public void generate(ResultSetDataCsvGeneratorParams params, ResultSet rs) throws Exception {
        // The file is created or overwritten, and the writer is closed even when a row fails.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(params.outputPath), Global.ENCODING)) {
            if (params.generateHeader) {
                // Sized to every column, hidden ones included; write skips the hidden ones by
                // index.
                Object[] titles = new Object[params.columnCount];
                for (int i = 0; i < titles.length; i++) {
                    titles[i] = title(params, i);
                }
                // Titles are written without the column formats.
                write(out, params, titles, false);
            }
            ResultSetIterator iterator = new ResultSetIterator(rs, params.columnTypes, params.startRowIndex, params.maxRowFetched);
            while (iterator.hasNext()) {
                write(out, params, iterator.next(), true);
            }
        }
    }

    private static String title(ResultSetDataCsvGeneratorParams params, int column) throws Exception {
        // No field list, or a node without a name, gives FIELD_ and the column number, e.g.
        // FIELD_3.
        String name = params.fieldList == null ? null : params.fieldList.get(column).getNodeName();
        if (name == null) {
            return "FIELD_" + column;
        }
        // The caller must be an Action; an empty text for the name falls back to the name itself.
        String title = ((Action) params.caller).getString(params.dic, name);
        return title.isEmpty() ? name : title;
    }

    private static void write(Writer out, ResultSetDataCsvGeneratorParams params, Object[] row, boolean format) throws Exception {
        // Separators go only between written values, so a hidden column leaves no empty field.
        boolean first = true;
        for (int i = 0; i < params.columnCount; i++) {
            if (params.hiddenFieldIndexes != null && params.hiddenFieldIndexes.contains(i)) {
                continue;
            }
            if (!first) {
                out.write(params.EOF);
            }
            first = false;
            Object value = row[i];
            Format columnFormat = format && params.formats != null ? params.formats.get(i) : null;
            String text = value == null ? "" : columnFormat == null ? String.valueOf(value) : columnFormat.format(value);
            // For example, with EOF "," the value a"b,c is written as "a""b,c".
            if (text.contains(params.EOF) || text.contains(params.EOR) || text.contains("\"")) {
                text = "\"" + text.replace("\"", "\"\"") + "\"";
            }
            out.write(text);
        }
        out.write(params.EOR);
    }
}
