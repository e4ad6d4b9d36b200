/*
 * Reads the result set once from its first row, buffering only the requested page while every row
 * goes to the analyzers. It then writes the head, the page's rows or a no-data row, and the paging
 * links. generate stores its parameters and action in fields and fills the inherited cell state
 * (params, dataColumnIndexes, columnMappedValue) before the inherited cell writer runs. The
 * helpers read these fields, so an instance serves one generate call at a time.
 */
package com.tellelor.wak.generator.html;

import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.Action;
import com.tellelor.wak.analyzer.DataAnalyzer;
import com.tellelor.wak.html.HtmlHelper;
import com.tellelor.wak.mgr.ResultSetIterator;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a page of the rows of a scrollable result set as an HTML list: an index column, a
 * selection column, the visible columns (headers link to ordering by them), and an action column
 * whose buttons link back to the action: ?output=form&amp;mode=insert (create, with right I),
 * ?output=form&amp;mode=view|copy|update&amp;&lt;key field&gt;=&lt;key&gt; (detail, copy with I,
 * modify with U) and ?wakProcess=Delete&amp;&lt;key field&gt;=&lt;key&gt; (remove, with D).
 * Below it, links to the other pages (startRowIndex, 1 based). Every row of the result, not only
 * the page, goes to the analyzers. Cells are written as by the grouped generator.
 */
public class ResultSetDataHtmlGeneratorImpl extends HierachyDataHtmlGeneratorImpl implements ResultSetDataHtmlGenerator {
    /**
     * Dropped from the copied request query in url, so a link carries these only when it sets them
     * itself: the remove link has wakProcess=Delete but no output or mode.
     */
    private static final List<String> NAVIGATION = List.of("output", "mode", "wakProcess", "wakToken");

    private ResultSetDataHtmlGeneratorParams flat;
    private Action action;

    @Override
    public void generate(ResultSetDataHtmlGeneratorParams flat, ResultSet rs) throws Exception {
        this.flat = flat;
        this.action = (Action) flat.caller;
        // Cells are written by the inherited code, so the list's cell settings are copied into
        // grouped parameters with no group columns.
        this.params = cellParams(flat);
        // Raw indexes of the visible columns, in order; keyFieldIndex and nameFieldIndex count
        // positions in this list. For example, 4 columns with column 1 hidden give [0, 2, 3], so
        // key index 1 means raw column 2.
        this.dataColumnIndexes = new ArrayList<>();
        for (int i = 0; i < flat.columnCount; i++) {
            if (flat.hiddenFieldIndexes == null || !flat.hiddenFieldIndexes.contains(i)) {
                dataColumnIndexes.add(i);
            }
        }
        if (flat.fieldList != null) {
            columnMappedValue = new Map[flat.fieldList.size()];
            for (int i = 0; i < columnMappedValue.length; i++) {
                columnMappedValue[i] = HtmlHelper.getMappedData(action, flat.fieldList.get(i));
            }
        }

        List<Object[]> page = new ArrayList<>();
        int total = 0;
        List<DataAnalyzer> analyzers = flat.analyzers == null ? Collections.<DataAnalyzer>emptyList() : flat.analyzers;
        for (DataAnalyzer analyzer : analyzers) {
            analyzer.begin();
        }
        // Rewinds so reading starts at the first row whatever the cursor's position; JDBC rejects
        // beforeFirst on a forward-only result set, so the set must be scrollable.
        rs.beforeFirst();
        while (rs.next()) {
            Object[] row = ResultSetIterator.readRow(rs, flat.columnTypes);
            // flat.startRowIndex counts from 0 here. For example, start 20 with 10 per page keeps
            // rows 20 to 29, while total keeps counting to the last row for the paging.
            if (total >= flat.startRowIndex && page.size() < flat.maxRowFetched) {
                page.add(row);
            }
            total++;
            for (DataAnalyzer analyzer : analyzers) {
                analyzer.analyze(row);
            }
        }
        for (DataAnalyzer analyzer : analyzers) {
            analyzer.end();
        }

        // tableExtra is written into the tag unescaped; the action id in the table id keeps the
        // ids of different actions apart.
        flat.output.write("<div class=\"table_container\"><table class=\"data_table\" id=\"result_data_table" + action.getId() + "\" " + flat.tableExtra + ">\n");
        // The Html.TableHeader text from the action's configuration is written unescaped before
        // the header row.
        flat.output.write("\t<thead>\n" + action.getString(action.getConfig(), "Html.TableHeader") + "\t\t<tr>");
        if (!flat.hideIndexColumn) {
            flat.output.write("<th class=\"index\">#</th>");
        }
        if (!flat.hideSelectionColumn) {
            flat.output.write("<th class=\"selection\"></th>");
        }
        for (int column : dataColumnIndexes) {
            writeHeader(column);
        }
        if (!flat.hideActionColumn) {
            flat.output.write("<th class=\"action\">");
            if (flat.createPermissionGranted) {
                link("create", "Button.Create", "New", "output", "form", "mode", "insert");
            }
            flat.output.write("</th>");
        }
        flat.output.write("</tr>\n\t</thead>\n\t<tbody>\n");
        for (int i = 0; i < page.size(); i++) {
            // The absolute row number is passed, so numbering and even/odd striping continue
            // across pages: with start 20 the first row shows 21.
            writeRow(page.get(i), flat.startRowIndex + i);
        }
        if (page.isEmpty()) {
            // The colspan always counts the index, selection and action columns, even when they
            // are hidden.
            flat.output.write("\t\t<tr class=\"even\"><td colspan=\"" + (dataColumnIndexes.size() + 3) + "\">"
                    + StringEscapeUtil.escapeHtml(action.getString(flat.dic, "Message.NoDataFound")) + "</td></tr>\n");
        }
        flat.output.write("\t</tbody>\n</table>\n");
        // The total of all rows, not the page, decides the paging.
        writePaging(total);
        flat.output.write("</div>\n");
    }

    private static HierachyDataHtmlGeneratorParams cellParams(ResultSetDataHtmlGeneratorParams flat) {
        HierachyDataHtmlGeneratorParams cells = new HierachyDataHtmlGeneratorParams();
        cells.caller = flat.caller;
        cells.output = flat.output;
        cells.fieldList = flat.fieldList;
        cells.rowStyleFieldIndex = flat.rowStyleFieldIndex;
        cells.cssClasses = flat.cssClasses;
        cells.formats = flat.formats;
        cells.htmlList = flat.htmlList;
        cells.openHtmlList = flat.openHtmlList;
        cells.closeHtmlList = flat.closeHtmlList;
        cells.escapeHtmlList = flat.escapeHtmlList;
        cells.groupColumnIndexes = Collections.emptyList();
        return cells;
    }

    private void writeHeader(int column) throws Exception {
        String name = flat.fieldList == null ? null : flat.fieldList.get(column).getNodeName();
        // Titles come from the dictionary, falling back to the field name when empty, or to FIELD_
        // and the column number without a field list.
        String title = name == null ? "FIELD_" + column : action.getString(flat.dic, name);
        title = StringEscapeUtil.escapeHtml(title.isEmpty() ? name : title);
        flat.output.write("<th>");
        if (name == null || flat.disableHeaderSort) {
            flat.output.write(title);
        } else {
            // The link flips the order only when this field is the current ascending order;
            // otherwise it asks for ascending. It always goes back to page one.
            boolean ascending = name.equals(action.getRequest().getAttribute("orderField")) && "ASC".equals(action.getRequest().getAttribute("orderType"));
            flat.output.write("<a href=\"" + url("orderField", name, "orderType", ascending ? "desc" : "asc", "startRowIndex", "1") + "\">" + title + "</a>");
        }
        flat.output.write("</th>");
    }

    private void writeRow(Object[] row, int index) throws Exception {
        String style = getRowStyle(index, row);
        // An empty row style alternates even and odd by absolute row index.
        flat.output.write("\t\t<tr class=\"" + StringEscapeUtil.escapeHtml(style.isEmpty() ? (index % 2 == 0 ? "even" : "odd") : style) + "\">");
        String keyField = visibleField(flat.keyFieldIndex);
        // The key is read from the raw column behind the visible key position; a missing key field
        // removes the checkbox and every action button for the row.
        String key = keyField == null ? null : StringUtil.nvl(row[dataColumnIndexes.get(flat.keyFieldIndex)], "");
        if (!flat.hideIndexColumn) {
            flat.output.write("<td class=\"index\">" + (index + 1) + "</td>");
        }
        if (!flat.hideSelectionColumn) {
            flat.output.write("<td class=\"selection\">" + (key == null ? "" : "<input type=\"checkbox\" name=\"selectedKeys\" value=\""
                    + StringEscapeUtil.escapeHtml(key) + "\"/>") + "</td>");
        }
        for (int column : dataColumnIndexes) {
            generateHtmlCol(row, column, false, false);
        }
        if (!flat.hideActionColumn) {
            flat.output.write("<td class=\"action\">");
            if (key != null) {
                if (!flat.hideDetailButton) {
                    link("detail", "Button.Detail", "Detail", "output", "form", "mode", "view", keyField, key);
                }
                if (!flat.hideCopyButton && flat.createPermissionGranted) {
                    link("copy", "Button.Copy", "Copy", "output", "form", "mode", "copy", keyField, key);
                }
                if (!flat.hideModifyButton && flat.modifyPermissionGranted) {
                    link("modify", "Button.Modify", "Modify", "output", "form", "mode", "update", keyField, key);
                }
                if (!flat.hideRemoveButton && flat.removePermissionGranted) {
                    // The confirm text uses the name column's value, or the key when
                    // nameFieldIndex is negative. It is escaped for the script string first, then
                    // for HTML, because it sits in an onclick attribute.
                    String name = flat.nameFieldIndex < 0 ? key : StringUtil.nvl(row[dataColumnIndexes.get(flat.nameFieldIndex)], "");
                    flat.output.write("<a class=\"remove\" href=\"" + url("wakProcess", "Delete", keyField, key) + "\" onclick=\"return confirm('"
                            + StringEscapeUtil.escapeHtml(StringEscapeUtil.escapeJavaIgnoreWideCharacter(text("Message.ConfirmRemove", "Remove") + " " + name + "?"))
                            + "')\">" + StringEscapeUtil.escapeHtml(text("Button.Remove", "Remove")) + "</a> ");
                }
            }
            flat.output.write("</td>");
        }
        flat.output.write("</tr>\n");
    }

    private String visibleField(int visibleIndex) {
        // Null when the position is negative, past the visible columns, or there is no field list.
        return visibleIndex < 0 || visibleIndex >= dataColumnIndexes.size() || flat.fieldList == null ? null
                : flat.fieldList.get(dataColumnIndexes.get(visibleIndex)).getNodeName();
    }

    private void writePaging(int total) throws Exception {
        // No paging when every row fits on one page.
        if (total <= flat.maxRowFetched) {
            return;
        }
        int start = flat.startRowIndex;
        int size = flat.maxRowFetched;
        // For example, 45 rows, 10 per page and start 20 show 21-30 / 45, with links to
        // startRowIndex 1, 11, 31 and (44 / 10) * 10 + 1 = 41; link values count from 1.
        flat.output.write("<div class=\"paging\">" + (start + 1) + "-" + Math.min(start + size, total) + " / " + total);
        if (start > 0) {
            flat.output.write(" <a href=\"" + url("startRowIndex", "1") + "\">&laquo;</a>");
            flat.output.write(" <a href=\"" + url("startRowIndex", String.valueOf(Math.max(start - size, 0) + 1)) + "\">&lsaquo;</a>");
        }
        if (start + size < total) {
            flat.output.write(" <a href=\"" + url("startRowIndex", String.valueOf(start + size + 1)) + "\">&rsaquo;</a>");
            flat.output.write(" <a href=\"" + url("startRowIndex", String.valueOf((total - 1) / size * size + 1)) + "\">&raquo;</a>");
        }
        flat.output.write("</div>\n");
    }

    /**
     * parameters are name and value pairs handed on to url.
     */
    private void link(String cssClass, String textKey, String defaultText, String... parameters) throws Exception {
        flat.output.write("<a class=\"" + cssClass + "\" href=\"" + url(parameters) + "\">" + StringEscapeUtil.escapeHtml(text(textKey, defaultText)) + "</a> ");
    }

    private String text(String key, String defaultText) throws Exception {
        String text = action.getString(flat.dic, key);
        return text.isEmpty() ? defaultText : text;
    }

    /**
     * The action's URL with the request's parameters (but output, mode, wakProcess and wakToken),
     * the given names set to the given values.
     */
    private String url(String... nameValues) throws Exception {
        // The request's parameter map is immutable under the Servlet API, so it is copied before
        // entries are removed and set.
        Map<String, String[]> query = new LinkedHashMap<>(action.getRequest().getParameterMap());
        query.keySet().removeAll(NAVIGATION);
        for (int i = 0; i < nameValues.length; i += 2) {
            query.put(nameValues[i], new String[]{nameValues[i + 1]});
        }
        Object forwardedFrom = action.getRequest().getAttribute("javax.servlet.forward.servlet_path");
        // After a forward, the servlet path attribute holds the path first requested, so links
        // point there rather than at the forwarding target.
        StringBuilder url = new StringBuilder(action.getContextPath() + (forwardedFrom != null ? forwardedFrom : action.getRequest().getServletPath()));
        char separator = '?';
        for (Map.Entry<String, String[]> entry : query.entrySet()) {
            for (String value : entry.getValue()) {
                // Names and values are URL-encoded as UTF-8, a name with several values is
                // repeated, and the first pair starts with ?.
                url.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
                separator = '&';
            }
        }
        // Escaped because every caller puts the URL inside an href attribute, so & is written as
        // an entity.
        return StringEscapeUtil.escapeHtml(url.toString());
    }
}
