/*
 * Writes a select whose id is the field name followed by the action id and whose name is the field
 * name. HtmlHelper.addComboItem then adds one option per item row.
 */
package com.tellelor.wak.html;

import com.tellelor.util.StringEscapeUtil;
import com.tellelor.wak.Action;

import java.util.List;

/**
 * The generator Field_Combo: a list of the options of the field's Item node (HtmlHelper.getItemData:
 * value, label), the field's value selected.
 */
public class ComboFieldGenerator implements ElementGenerator {

    @Override
    public void generate(Context ctx) throws Exception {
        Action action = ctx.action;
        String name = action.getString(ctx.node);
        ctx.append("<select id=\"").append(StringEscapeUtil.escapeHtml(name + action.getId())).append("\" name=\"").append(StringEscapeUtil.escapeHtml(name)).append("\"")
                .append(ctx.cssClassAttribute())
                .append(ctx.readonly ? " disabled=\"disabled\"" : "").append(">");
        Object value = HtmlHelper.getInitialValue(action, name, ctx.node);
        List<List<String>> items = HtmlHelper.getItemData(action, ctx.node.getChildIgnoreCase("Item"));
        if (items != null) {
            for (List<String> item : items) {
                // A one-column item row serves as both label and value.
                HtmlHelper.addComboItem(ctx, item.size() > 1 ? item.get(1) : item.get(0), item.get(0), value);
            }
        }
        ctx.append("</select>");
    }
}
