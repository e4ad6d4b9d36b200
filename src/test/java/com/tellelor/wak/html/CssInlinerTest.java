/*
 * Checks that CssInliner copies stylesheet rules into style attributes and removes the style
 * element.
 */
package com.tellelor.wak.html;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CssInlinerTest {
    @Test
    void laterRulesWinAndTheElementsOwnStyleWinsOverAll() {
        String html = new CssInliner().process("<html><head><style>/* c */ td { color: red; padding: 1px } .total { color: green }"
                + " a:hover { color: pink } @media print { td { color: black } } @import url(x.css);</style></head>"
                + "<body><table><tr><td class='total' style='padding: 2px'>1</td><td>2</td></tr></table><a href='#'>x</a></body></html>");
        // td gives red and 1px, the later .total rule overrides the colour with green, and the
        // element's own padding 2px beats 1px. The :hover, @media and @import rules are not
        // applied, so the second td stays red and the link gets no style.
        assertTrue(html.contains("<td class=\"total\" style=\"color:green;padding:2px;\">1</td>"), html);
        assertTrue(html.contains("<td style=\"color:red;padding:1px;\">2</td>"), html);
        assertTrue(html.contains("<a href=\"#\">x</a>"), html);
        assertFalse(html.contains("<style"), html);
    }
}
