package com.tellelor.wak.html;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Selector;

/**
 * Makes a page fit for mail clients, which drop style sheets: the rules of its &lt;style&gt;
 * elements are written into the style attribute of the elements they match, later rules over
 * earlier ones and the element's own style over both. Rules with pseudo classes and @-rules
 * cannot be inlined and are left out; the &lt;style&gt; elements are removed.
 */
public class CssInliner {
    private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");

    public String process(String html) {
        Document document = Jsoup.parse(html);
        Map<Element, Map<String, String>> styles = new IdentityHashMap<>();
        for (Element style : document.select("style")) {
            String css = removeAtRules(style.data().replaceAll("(?s)/\\*.*?\\*/", ""));
            Matcher rule = RULE.matcher(css);
            while (rule.find()) {
                Map<String, String> declarations = parseDeclarations(rule.group(2));
                for (String selector : rule.group(1).split(",")) {
                    selector = selector.trim();
                    if (selector.isEmpty() || selector.contains(":")) {
                        continue;
                    }
                    try {
                        for (Element element : document.select(selector)) {
                            styles.computeIfAbsent(element, e -> new LinkedHashMap<>()).putAll(declarations);
                        }
                    } catch (Selector.SelectorParseException ex) {
                        // a selector jsoup does not know matches nothing
                    }
                }
            }
            style.remove();
        }
        for (Map.Entry<Element, Map<String, String>> entry : styles.entrySet()) {
            Map<String, String> merged = entry.getValue();
            merged.putAll(parseDeclarations(entry.getKey().attr("style")));
            StringBuilder style = new StringBuilder();
            for (Map.Entry<String, String> declaration : merged.entrySet()) {
                style.append(declaration.getKey()).append(':').append(declaration.getValue()).append(';');
            }
            entry.getKey().attr("style", style.toString());
        }
        return document.outerHtml();
    }

    /**
     * Drops @media, @font-face and the like, with their blocks.
     */
    private static String removeAtRules(String css) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < css.length()) {
            int at = css.indexOf('@', i);
            if (at < 0) {
                result.append(css.substring(i));
                break;
            }
            result.append(css, i, at);
            int semicolon = css.indexOf(';', at);
            int brace = css.indexOf('{', at);
            if (brace < 0 || (semicolon >= 0 && semicolon < brace)) {
                i = semicolon < 0 ? css.length() : semicolon + 1;
                continue;
            }
            int depth = 0;
            for (i = brace; i < css.length(); i++) {
                if (css.charAt(i) == '{') {
                    depth++;
                } else if (css.charAt(i) == '}' && --depth == 0) {
                    i++;
                    break;
                }
            }
        }
        return result.toString();
    }

    private static Map<String, String> parseDeclarations(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String declaration : text.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                result.put(declaration.substring(0, colon).trim().toLowerCase(), declaration.substring(colon + 1).trim());
            }
        }
        return result;
    }
}
