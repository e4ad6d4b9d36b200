package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;

import java.util.HashMap;
import java.util.Map;

import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;

/**
 * The children of a node as MVEL templates (for example Subject = Order @{row[0]} shipped),
 * compiled once.
 */
public class TemplateContainer {
    private final Map<String, CompiledTemplate> templates = new HashMap<>();

    public TemplateContainer(DictionaryNode node) {
        for (DictionaryNode child : node.getChildList()) {
            if (child.getValue() != null) {
                templates.put(child.getNodeName(), TemplateCompiler.compileTemplate(child.getValue()));
            }
        }
    }

    /**
     * The child's template evaluated over the context; null when there is no such child.
     */
    public String eval(Map context, String childName) throws Exception {
        CompiledTemplate template = templates.get(childName);
        if (template == null) {
            return null;
        }
        Object result = TemplateRuntime.execute(template, context);
        return result == null ? null : result.toString();
    }
}
