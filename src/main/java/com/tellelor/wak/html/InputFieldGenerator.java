package com.tellelor.wak.html;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.Action;

/**
 * The generators of one-line fields: Field_Hidden (a hidden input), Field_Password, and any other
 * name (Field_Text, Field_Date) a text input. The value is the parameter of the field's name, else
 * its Value child; the LiveValidation child adds the browser's checks of the field.
 */
public class InputFieldGenerator implements ElementGenerator {

    @Override
    public void generate(Context ctx) throws Exception {
        Action action = ctx.action;
        String name = action.getString(ctx.node);
        String id = name + action.getId();
        String type = ctx.generatorName.equalsIgnoreCase("Field_Hidden") ? "hidden" : ctx.generatorName.equalsIgnoreCase("Field_Password") ? "password" : "text";
        ctx.append("<input type=\"").append(type).append("\" id=\"").append(StringEscapeUtil.escapeHtml(id)).append("\" name=\"").append(StringEscapeUtil.escapeHtml(name))
                .append("\" value=\"").append(StringEscapeUtil.escapeHtml(StringUtil.nvl(HtmlHelper.getInitialValue(action, name, ctx.node), ""))).append("\"")
                .append(ctx.cssClassAttribute())
                .append(ctx.readonly ? " readonly=\"readonly\"" : "").append(" />");
        DictionaryNode liveValidationNode = ctx.node.getChildIgnoreCase("LiveValidation");
        if (liveValidationNode != null && !ctx.readonly && !type.equals("hidden")) {
            HtmlHelper.buildLiveValidation(action, ctx.completeScriptBuffer, liveValidationNode, id);
        }
    }
}
