package com.tellelor.wak.html;

/**
 * A renderer of table cells, named in conf/HtmlHelper.dic (TableCellGenerator node).
 */
public interface TableCellElementGenerator {
}
