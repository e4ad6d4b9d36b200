/*
 * Writes SpreadsheetML worksheet XML by hand through a Writer, sharing two IntegerHolder cursors
 * with its callers. The order is header, then beginRow, cells and endRow for each row, then
 * footer. Each cell takes its reference from the cursors as they stand when it is written.
 * mergedCells is filled while cells are written and read by footer, so every call for one sheet
 * must get the same list.
 */
package com.tellelor.wak.generator.xlsx;

import com.tellelor.util.IntegerHolder;
import com.tellelor.wak.Action;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes the XML of a worksheet (sheet1.xml) row by row. row and col hold the current row number
 * (1 based) and column index (0 based); each cell advances col by its column span, each ended row
 * advances row. Spanned cells are recorded as merged ranges ("A1:C1") and written by footer.
 */
public class XlsxHelper {

    /**
     * The sheet's start: column widths, then a title row (the dictionary's Title, across the
     * visible columns) and an empty row when there is a title.
     */
    public static void header(Writer w, IntegerHolder row, IntegerHolder col, int visibleColumnCount, int titleStyle, int labelStyle,
            int dataHeaderStyle, List<String> mergedCells, XlsxGeneratorParams params) throws Exception {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        w.write("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
                + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">\n");
        // cols has to come before sheetData in a worksheet, so widths are written first. Width i
        // goes to column i+1, since columns are 1 based.
        if (params.columnWidths != null && !params.columnWidths.isEmpty()) {
            w.write("<cols>");
            for (int i = 0; i < params.columnWidths.size(); i++) {
                w.write("<col min=\"" + (i + 1) + "\" max=\"" + (i + 1) + "\" width=\"" + params.columnWidths.get(i) + "\" customWidth=\"1\"/>");
            }
            w.write("</cols>\n");
        }
        w.write("<sheetData>\n");
        // The title spans every visible column and so adds one merged range, e.g. A1:E1 when row
        // is 1 and five columns are visible.
        String title = ((Action) params.caller).getString(params.dic, "Title");
        if (!title.isEmpty()) {
            beginRow(w, row, col, 0, visibleColumnCount);
            inlineStringCell(w, row, col, titleStyle, title, 0, visibleColumnCount, mergedCells);
            endRow(w, row);
            // endRow has already advanced row; this second step leaves an empty row between title
            // and data.
            row.value++;
        }
    }

    /**
     * The sheet's end: a row with the dictionary's Xlsx.Footer when there is one, then the merged
     * ranges.
     */
    public static void footer(Writer w, IntegerHolder row, IntegerHolder col, int visibleColumnCount, int titleStyle, int labelStyle,
            int dataHeaderStyle, List<String> mergedCells, XlsxGeneratorParams params) throws Exception {
        String footer = ((Action) params.caller).getString(params.dic, "Xlsx.Footer");
        if (!footer.isEmpty()) {
            // The extra step leaves an empty row after the data; the footer then spans the visible
            // columns like the title.
            row.value++;
            beginRow(w, row, col, 0, visibleColumnCount);
            inlineStringCell(w, row, col, labelStyle, footer, 0, visibleColumnCount, mergedCells);
            endRow(w, row);
        }
        w.write("</sheetData>\n");
        // mergeCells has to follow sheetData, which is why ranges gathered over the whole sheet
        // are written only here, and only when there is one.
        if (!mergedCells.isEmpty()) {
            w.write("<mergeCells count=\"" + mergedCells.size() + "\">");
            for (String range : mergedCells) {
                w.write("<mergeCell ref=\"" + range + "\"/>");
            }
            w.write("</mergeCells>\n");
        }
        w.write("</worksheet>\n");
    }

    /**
     * Resets col so the row's first cell gets firstCol's letter.
     */
    public static void beginRow(Writer w, IntegerHolder row, IntegerHolder col, int firstCol, int visibleColumnCount) throws IOException {
        w.write("<row r=\"" + row.value + "\">");
        col.value = firstCol;
    }

    public static void endRow(Writer w, IntegerHolder row) throws IOException {
        w.write("</row>\n");
        // Moves to the next row, so callers need no step of their own after ending one.
        row.value++;
    }

    public static void inlineStringCell(Writer w, IntegerHolder row, IntegerHolder col, int style, String text) throws IOException {
        inlineStringCell(w, row, col, style, text, 0, 0, null);
    }

    public static void inlineStringCell(Writer w, IntegerHolder row, IntegerHolder col, int style, String text, int rowSpan, int colSpan,
            List<String> mergedCells) throws IOException {
        // A null or empty text writes a self-closed cell, which keeps its style and still advances
        // col.
        String content = text == null || text.isEmpty() ? null : "<is><t xml:space=\"preserve\">" + escape(text) + "</t></is>";
        cell(w, row, col, style, content, " t=\"inlineStr\"", rowSpan, colSpan, mergedCells);
    }

    /**
     * A number cell; value must be a number's text (or null for an empty cell).
     */
    public static void valueCell(Writer w, IntegerHolder row, IntegerHolder col, int style, String value) throws IOException {
        valueCell(w, row, col, style, value, 0, 0, null);
    }

    public static void valueCell(Writer w, IntegerHolder row, IntegerHolder col, int style, String value, int rowSpan, int colSpan,
            List<String> mergedCells) throws IOException {
        // The value is XML-escaped but not checked to be a number.
        cell(w, row, col, style, value == null || value.isEmpty() ? null : "<v>" + escape(value) + "</v>", "", rowSpan, colSpan, mergedCells);
    }

    private static void cell(Writer w, IntegerHolder row, IntegerHolder col, int style, String content, String type, int rowSpan, int colSpan,
            List<String> mergedCells) throws IOException {
        // The reference is taken before col moves: col 2 on row 5 gives C5.
        String ref = columnName(col.value) + row.value;
        w.write("<c r=\"" + ref + "\" s=\"" + style + "\"" + (content == null ? "/>" : type + ">" + content + "</c>"));
        // Spans of 0 or 1 add no range. rowSpan 2 with colSpan 3 at C5 records C5:E6. A null list
        // drops the range, as the short overloads pass. A row span does not move row.
        if ((rowSpan > 1 || colSpan > 1) && mergedCells != null) {
            mergedCells.add(ref + ":" + columnName(col.value + Math.max(colSpan, 1) - 1) + (row.value + Math.max(rowSpan, 1) - 1));
        }
        // Moving past the whole span puts the next cell after the merged area.
        col.value += Math.max(colSpan, 1);
    }

    /**
     * 0 gives A, 25 Z, 26 AA.
     */
    public static String columnName(int index) {
        StringBuilder name = new StringBuilder();
        // Bijective base 26 starting from index+1: each step takes (i-1)%26 as a letter and
        // continues with (i-1)/26. Index 27 gives i=28 → B, then i=1 → A, so AB. An index below 0
        // gives an empty name.
        for (int i = index + 1; i > 0; i = (i - 1) / 26) {
            name.insert(0, (char) ('A' + (i - 1) % 26));
        }
        return name.toString();
    }

    /**
     * Escapes the XML specials and drops control characters other than tab, newline and carriage
     * return, which XML 1.0 does not allow.
     */
    private static String escape(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                default:
                    if (c >= 32 || c == '\n' || c == '\t' || c == '\r') {
                        result.append(c);
                    }
            }
        }
        return result.toString();
    }
}
