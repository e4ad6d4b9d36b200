package com.tellelor.wak.html;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.wak.Action;
import com.tellelor.wak.mgr.DictionaryHelper;

/**
 * The generator "Panel": a table of the form's fields in the order of the Field node, whose
 * children are named by type and hold the field's name (Text = CUSTOMER), each written by the
 * generator Field_&lt;type&gt; under the label of the action's text &lt;field name&gt;. A Hidden field
 * gets no row. Every field is read-only in the "view" mode or with a ReadOnly child.
 */
public class PanelGenerator implements ElementGenerator {

    @Override
    public void generate(Context ctx) throws Exception {
        Action action = ctx.action;
        boolean readonly = ctx.readonly || "view".equals(action.getParameters().get("mode"));
        ctx.append("<table").append(ctx.cssClassAttribute()).append(">\n");
        for (DictionaryNode fieldNode : ctx.fieldListNode.getChildList()) {
            ElementGenerator generator = HtmlHelper.getInstance().getFieldGenerator(fieldNode);
            Context field = new Context();
            field.buffer = ctx.buffer;
            field.prepareScriptBuffer = ctx.prepareScriptBuffer;
            field.completeScriptBuffer = ctx.completeScriptBuffer;
            field.generatorName = HtmlHelper.getFieldGeneratorName(fieldNode);
            field.action = action;
            field.fieldListNode = ctx.fieldListNode;
            field.node = fieldNode;
            field.readonly = readonly || DictionaryHelper.booleanValue(action, fieldNode.getChildIgnoreCase("ReadOnly"), false);
            if (fieldNode.getNodeName().equalsIgnoreCase("Hidden")) {
                generator.generate(field);
                continue;
            }
            String name = action.getString(fieldNode);
            String title = action.getString(action.getDictionary(), name);
            ctx.append("<tr><th><label for=\"").append(StringEscapeUtil.escapeHtml(name + action.getId())).append("\">")
                    .append(StringEscapeUtil.escapeHtml(title.isEmpty() ? name : title)).append("</label></th><td>");
            generator.generate(field);
            ctx.append("</td></tr>\n");
        }
        ctx.append("</table>\n");
    }
}
