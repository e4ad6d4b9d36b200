/*
 * Turns the column settings of an ajax table into one JSON string, built by hand with the quote
 * method of JsonGeneratorImpl. It writes that string either alone or after an empty HTML table as
 * a script variable. One pass over the columns collects the JSON column objects, the header cells
 * and the key and name fields together, and the permission letters then decide the buttons.
 */
package com.tellelor.wak.generator.html;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.wak.Action;

import static com.tellelor.wak.generator.json.JsonGeneratorImpl.quote;

/**
 * Writes what a browser needs to build an ajax table whose rows come as JSON: a JSON object with
 * the table's id, its visible columns (data = field name, title, className, orderable, html
 * template, escape), the key and name fields, the rights and the buttons to show. With
 * generateHtml, an empty table with its header is written first, and the material as the script
 * variable &lt;table id&gt;_material.
 */
public class TableJsonMaterialGeneratorImpl implements TableJsonMaterialGenerator {

    @Override
    public void generate(TableJsonMaterialGeneratorParams params) throws Exception {
        // The caller must be an Action, and its id gives each action its own table id: an id of 7
        // gives result_data_table7 and the variable result_data_table7_material.
        Action action = (Action) params.caller;
        String tableId = "result_data_table" + action.getId();
        StringBuilder columns = new StringBuilder();
        StringBuilder headers = new StringBuilder();
        String keyField = null;
        String nameField = null;
        // keyFieldIndex and nameFieldIndex are compared with this count of shown columns, not with
        // i. With column 1 hidden, keyFieldIndex 1 picks fieldList entry 2.
        int visible = 0;
        for (int i = 0; i < params.columnCount; i++) {
            if (params.hiddenFieldIndexes != null && params.hiddenFieldIndexes.contains(i)) {
                continue;
            }
            DictionaryNode field = params.fieldList.get(i);
            String name = field.getNodeName();
            String title = action.getString(params.dic, name);
            // A field with no dictionary text is titled by its own name.
            title = title.isEmpty() ? name : title;
            if (visible == params.keyFieldIndex) {
                keyField = name;
            }
            if (visible == params.nameFieldIndex) {
                nameField = name;
            }
            visible++;
            // The four per-column lists are read at the field index i, hidden columns included, so
            // each must reach columnCount. A null html entry becomes an empty template.
            columns.append(columns.length() > 0 ? "," : "").append("{\"data\":").append(quote(name)).append(",\"title\":").append(quote(title))
                    .append(",\"className\":").append(quote(action.getString(field, "CssClass")))
                    .append(",\"orderable\":").append(!params.disableHeaderSort)
                    .append(",\"html\":").append(quote(params.htmlList.get(i) == null ? "" : params.htmlList.get(i)))
                    .append(",\"openHtml\":").append(quote(params.openHtmlList.get(i)))
                    .append(",\"closeHtml\":").append(quote(params.closeHtmlList.get(i)))
                    .append(",\"escapeHtml\":").append(params.escapeHtmlList.get(i)).append('}');
            // The header cell is HTML-escaped, while the JSON title is only JSON-quoted.
            headers.append("<th>").append(StringEscapeUtil.escapeHtml(title)).append("</th>");
        }
        String permission = params.permission == null ? "" : params.permission;
        // Example: permission IU with no button hidden gives create, copy and modify true and
        // remove false. detail follows hideDetailButton alone, and a null permission turns off
        // every button that needs a letter.
        String material = "{\"tableId\":" + quote(tableId) + ",\"columns\":[" + columns + "]"
                + ",\"keyField\":" + (keyField == null ? "null" : quote(keyField))
                + ",\"nameField\":" + (nameField == null ? "null" : quote(nameField))
                + ",\"rowStyleField\":" + quote(params.rowStyleField == null ? "" : params.rowStyleField)
                + ",\"permission\":" + quote(permission)
                + ",\"indexColumn\":" + !params.hideIndexColumn + ",\"selectionColumn\":" + !params.hideSelectionColumn
                + ",\"actionColumn\":" + !params.hideActionColumn
                + ",\"buttons\":{\"create\":" + (permission.indexOf('I') >= 0)
                + ",\"detail\":" + !params.hideDetailButton
                + ",\"copy\":" + (!params.hideCopyButton && permission.indexOf('I') >= 0)
                + ",\"modify\":" + (!params.hideModifyButton && permission.indexOf('U') >= 0)
                + ",\"remove\":" + (!params.hideRemoveButton && permission.indexOf('D') >= 0) + "}}";
        if (params.generateHtml) {
            params.output.write("<div class=\"table_container\"><table class=\"data_table\" id=\"" + tableId + "\" " + params.tableExtra
                    + "><thead><tr>" + headers + "</tr></thead><tbody></tbody></table></div>\n");
            params.output.write("<script type=\"text/javascript\">var " + tableId + "_material = " + material + ";</script>\n");
        } else {
            params.output.write(material);
        }
    }
}
