package com.tellelor.wak.html;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.wak.Action;

/**
 * Writes one element of a form (a panel, a field of some type) into the context's buffer; the
 * generators are named in conf/HtmlHelper.dic (Generator node).
 */
public interface ElementGenerator {

    /**
     * What a generator writes into and works on: the HTML buffer, the scripts to run when the page
     * has loaded (prepare, then complete), the action, the form's fields and the node to write.
     */
    class Context {
        public StringBuilder buffer;
        public StringBuilder prepareScriptBuffer;
        public StringBuilder completeScriptBuffer;
        public String generatorName;
        public Action action;
        public DictionaryNode fieldListNode;
        public DictionaryNode node;
        public boolean readonly;

        public Context append(String text) {
            buffer.append(text);
            return this;
        }

        /**
         * The class attribute (with its leading space) of the generator's CssClass in
         * conf/HtmlHelper.dic; "" when it has none.
         */
        public String cssClassAttribute() throws Exception {
            String cssClass = HtmlHelper.getInstance().getCssClass(generatorName);
            return cssClass == null || cssClass.isEmpty() ? "" : " class=\"" + StringEscapeUtil.escapeHtml(cssClass) + "\"";
        }
    }

    void generate(Context ctx) throws Exception;
}
