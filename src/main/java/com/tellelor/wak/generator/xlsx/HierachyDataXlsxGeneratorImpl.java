/*
 * Writes a grouped, tree-shaped dataset as an XLSX worksheet and packs it into a copy of a
 * template workbook. generate reads the column setup, the style mapping and the template paths. It
 * streams sheet XML through XlsxHelper into a side file, then swaps that file and a style file
 * into the template archive. Group levels below groupSeparationIndex become row groups, and each
 * one writes a merged cell down the left. When groupSeparationIndex is above zero, the deeper
 * levels are spread across columns by following the nested key maps of columnHeaderStructure. The
 * recursive writers share the writer, the row and column holders, the open-row flag and the header
 * path, so generate must set these up before any of them runs.
 */
package com.tellelor.wak.generator.xlsx;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.CompressionUtil;
import com.tellelor.util.FileUtil;
import com.tellelor.util.IntegerHolder;
import com.tellelor.util.Log;
import com.tellelor.util.StringUtil;
import com.tellelor.util.UrlUtil;
import com.tellelor.wak.Action;
import com.tellelor.wak.DBAction;
import com.tellelor.wak.analyzer.GroupingAnalyzer;
import com.tellelor.wak.html.HtmlHelper;
import com.tellelor.wak.mgr.DictionaryHelper;
import com.tellelor.wak.model.HierachyData;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The state is per export and is reset at the start of generate, so one instance must not run two
 * exports at the same time.
 */
public class HierachyDataXlsxGeneratorImpl implements HierachyDataXlsxGenerator {

    private static final Logger logger = Log.getLogger();

    /**
     * This holds the settings of the current generate call, and every helper reads from it.
     */
    protected HierachyDataXlsxGeneratorParams params;
    /**
     * Each slot holds one level of column keys, starting at groupSeparationIndex. Slot 0 is the
     * whole header structure. Each deeper slot is overwritten during recursion with the subtree of
     * the key being walked, so the next level walks only the keys under it. For example, 4 group
     * columns with a separation index of 2 give 2 slots.
     */
    protected Map[] columnHeaderStructurePath;
    /**
     * These are the field positions shown as normal data columns: not hidden, not a group column
     * and not flagged HideInNormalColumn. They stay in field order.
     */
    protected List<Integer> dataColumnIndexes;
    /**
     * This is the sheet width in columns. It is passed to every beginRow call and to the header
     * and footer.
     */
    protected int visibleColumnCount;
    protected FileWriter output = null;
    /**
     * This counts the rows closed by closeTR. getRowStyle uses it to alternate between the "even"
     * and "odd" styles.
     */
    protected int rowIndex;
    /**
     * The row and column holders are passed to each XlsxHelper call. This class sets the row value
     * only before the header and before the data.
     */
    protected IntegerHolder xlsxRowIndex = new IntegerHolder(0);
    protected IntegerHolder xlsxColIndex = new IntegerHolder(0);
    /**
     * This collects the merged ranges created by cells that span rows or columns, and is handed on
     * to the header and footer.
     */
    protected List<String> mergedCells;
    /**
     * This maps style names to the style indexes read from the Style.Mapping entries of the
     * template config.
     */
    protected Map<String, Integer> styleMap;
    /**
     * This holds one lookup map per field, keyed by the value as a string, or null where the field
     * has none. The whole array is null when there is no field list.
     */
    protected Map[] columnMappedValue;
    /**
     * These are the columns written under a total branch. They use the same filter as the data
     * columns, except that the field flag checked is HideInTotalColumn.
     */
    protected List<Integer> totalColumnIndexes;

    @Override
    public void generate(HierachyDataXlsxGeneratorParams params, HierachyData data) throws Exception {
        this.params = params;
        Action action = (Action) this.params.caller;
        String sheetFile;

        // Set structure per lapisan
        if (params.groupSeparationIndex > 0) {
            // This array only exists in column mode, and it gets one slot per group level from the
            // separation index to the last group column.
            columnHeaderStructurePath = new Map[params.groupColumnIndexes.size() - params.groupSeparationIndex];
            columnHeaderStructurePath[0] = params.columnHeaderStructure;
        }

        // Hitung jumlah kolom data (non group)
        dataColumnIndexes = new ArrayList<>();
        totalColumnIndexes = new ArrayList<>();
        // Hidden fields and group columns are left out of both lists. A field can still be in one
        // list and not the other because of its two Hide flags.
        for (int i = 0; i < params.columnCount; i++) {
            if (params.hiddenFieldIndexes == null || params.hiddenFieldIndexes.indexOf(i) < 0) {
                if (getGroupIndex(i) < 0) {
                    boolean hideInNormalColumn = false;
                    boolean hideInTotalColumn = false;
                    if (params.fieldList != null) {
                        DictionaryNode dicField = params.fieldList.get(i);
                        hideInNormalColumn = DictionaryHelper.booleanValue(action, dicField.getChildIgnoreCase("HideInNormalColumn"), false);
                        hideInTotalColumn = DictionaryHelper.booleanValue(action, dicField.getChildIgnoreCase("HideInTotalColumn"), false);
                    }
                    if (!hideInNormalColumn) {
                        dataColumnIndexes.add(i);
                    }
                    if (!hideInTotalColumn) {
                        totalColumnIndexes.add(i);
                    }
                }
            }
        }

        // In column mode, the width is the row-group columns plus the leaves of the header tree
        // times the data columns. For example, a separation index of 1 and keys A and B, each a
        // leaf, with 2 data columns give 1 + 4 = 5.
        if (params.groupSeparationIndex > 0) {
            // Mode data di kolom, berarti data kolom akan dikalikan
            visibleColumnCount = params.groupSeparationIndex + getDataColumnHeaderColumnSpan(params.columnHeaderStructure, false);
        } else {
            // In row mode, every group column and every data column takes one cell. For example, 2
            // groups and 3 data columns give 5.
            visibleColumnCount = params.groupColumnIndexes.size() + dataColumnIndexes.size();
        }

        // Get mapped data
        if (params.fieldList != null) {
            columnMappedValue = new Map[params.fieldList.size()];
            int i = 0;
            for (DictionaryNode dicField : params.fieldList) {
                columnMappedValue[i] = HtmlHelper.getMappedData(action, dicField);
                i++;
            }
        } else {
            columnMappedValue = null;
        }

        rowIndex = 0;
        // Rows are numbered from 1 unless StartRowIndex overrides the start. A non-numeric value
        // makes Integer.valueOf throw.
        xlsxRowIndex.value = 1;
        mergedCells = new ArrayList<>();

        String startRowIndex = action.getString(params.templateConfig, "StartRowIndex");
        if (startRowIndex != null && !startRowIndex.isEmpty()) {
            xlsxRowIndex.value = Integer.valueOf(startRowIndex);
        }

        // Both resources are resolved before any sheet XML is written, so a missing template or
        // style fails before the side file exists.
        String path = action.getString(params.templateConfig, "Template.Path");
        URL templateUrl = UrlUtil.getResource(path);
        if (templateUrl == null) {
            throw new Exception("Xlsx template '" + path + "' not found");
        }

        path = action.getString(params.templateConfig, "Style.Path");
        URL styleUrl = UrlUtil.getResource(path);
        if (styleUrl == null) {
            throw new Exception("Xlsx style '" + path + "' not found");
        }

        styleMap = new HashMap<>();
        // Each mapping child supplies a name and an integer index. A value that is not a number
        // throws here.
        DictionaryNode style = params.templateConfig.getChildIgnoreCase("Style.Mapping");
        for (DictionaryNode item : style.getChildList()) {
            styleMap.put(item.getNodeName(), Integer.valueOf(item.getValue()));
        }

        // The sheet XML is first written beside the target file and only added to the archive
        // afterwards.
        sheetFile = params.outputPath + ".sheet";
        output = null;
        try {
            output = new FileWriter(sheetFile, StandardCharsets.UTF_8);

            // Header
            int dataHeaderStyleIndex = getStyleIndex("data_header", null);
            XlsxHelper.header(output, xlsxRowIndex, xlsxColIndex, visibleColumnCount,
                    getStyleIndex("title", null), getStyleIndex("label", null), dataHeaderStyleIndex, mergedCells, params);

            // StartDataRowIndex moves the column header and data rows independently of where the
            // title header ended.
            startRowIndex = action.getString(params.templateConfig, "StartDataRowIndex");
            if (startRowIndex != null && !startRowIndex.isEmpty()) {
                xlsxRowIndex.value = Integer.valueOf(startRowIndex);
            }

            // Data column header
            if (params.groupSeparationIndex <= 0) {
                XlsxHelper.beginRow(output, xlsxRowIndex, xlsxColIndex, 0, visibleColumnCount);
                for (int i : params.groupColumnIndexes) {
                    writeColumnHeader(i, 0, 0, dataHeaderStyleIndex);
                }
                for (int i : dataColumnIndexes) {
                    writeColumnHeader(i, 0, 0, dataHeaderStyleIndex);
                }
                XlsxHelper.endRow(output, xlsxRowIndex);
            } else {
                XlsxHelper.beginRow(output, xlsxRowIndex, xlsxColIndex, 0, visibleColumnCount);
                // The row span covers one header row per column level, plus a row of data column
                // names when there is more than one data column. For example, 3 groups, a
                // separation index of 1 and 2 data columns give a span of 3.
                int rowSpan = params.groupColumnIndexes.size() - params.groupSeparationIndex;
                if (dataColumnIndexes.size() > 1) {
                    rowSpan++;
                }
                for (int i = 0; i < params.groupSeparationIndex; i++) {
                    int columnIndex = params.groupColumnIndexes.get(i);
                    writeColumnHeader(columnIndex, rowSpan, 0, dataHeaderStyleIndex);
                }
                // Each pass writes the keys of one column level across the whole width, and the
                // span of each key comes from its subtree.
                for (int i = 0; i < params.groupColumnIndexes.size() - params.groupSeparationIndex; i++) {
                    writeDataColumnHeader(params.columnHeaderStructure, 0, i, dataHeaderStyleIndex, false);
                    // Every continuation row starts with empty cells in the left group positions,
                    // so its cells line up under the keys above.
                    if (dataColumnIndexes.size() > 1 || i < params.groupColumnIndexes.size() - params.groupSeparationIndex - 1) {
                        XlsxHelper.endRow(output, xlsxRowIndex);
                        XlsxHelper.beginRow(output, xlsxRowIndex, xlsxColIndex, 0, visibleColumnCount);
                        for (int j = 0; j < params.groupSeparationIndex; j++) {
                            // Empty
                            XlsxHelper.inlineStringCell(output, xlsxRowIndex, xlsxColIndex, dataHeaderStyleIndex, "", 0, 0, null);
                        }
                    }
                }
                // The row of data column names sits below the deepest key level. It is only
                // written when there is more than one data column, because a single column needs
                // no name row.
                if (dataColumnIndexes.size() > 1) {
                    // Baris nama kolom data
                    int index = params.groupColumnIndexes.size() - params.groupSeparationIndex;
                    writeDataColumnHeader(params.columnHeaderStructure, 0, index, dataHeaderStyleIndex, false);
                }
                XlsxHelper.endRow(output, xlsxRowIndex);
            }
            // Level 0 is the root node. It writes no group cell of its own. Without data the row it
            // opened is still open.
            generateHierachyData(data, 0, false, false, false);
            closeTR();

            // Footer
            XlsxHelper.footer(output, xlsxRowIndex, xlsxColIndex, visibleColumnCount,
                    getStyleIndex("title", null), getStyleIndex("label", null), dataHeaderStyleIndex, mergedCells, params);
        } catch (Exception ex) {
            // the side file of a failed export is not kept
            if (output != null) {
                // The writer is closed before the delete, so the side file is no longer held open
                // when it is removed.
                output.close();
            }
            FileUtil.deleteFile(sheetFile);
            throw ex;
        } finally {
            if (output != null) {
                output.close();
            }
        }

        List<String> names = new ArrayList<>();
        List<URL> entryData = new ArrayList<>();
        // The template keeps its other entries, and only these two entry names get new content.
        names.add("xl/worksheets/sheet1.xml");
        entryData.add(new File(sheetFile).toURI().toURL());

        names.add("xl/styles.xml");
        entryData.add(styleUrl);

        // The sheet and style entries are replaced in the template copy. The side file is deleted
        // once the archive has been written, or has failed.
        try {
            CompressionUtil.updateZipFileUsingUrls(templateUrl, params.outputPath, names, entryData);
        } finally {
            FileUtil.deleteFile(sheetFile);
        }
    }

    /**
     * This walks the header tree down to maxLevel and writes one cell per key at that depth. Each
     * cell spans all the leaf columns below that key. When maxLevel lies past the last group
     * column, it writes data or total column names instead. isForTotalColumn turns true once a
     * total key has been passed and stays true below it.
     */
    private void writeDataColumnHeader(
            Map<Object, Map> dataColumnHeaderStructure,
            int level,
            int maxLevel,
            int style,
            boolean isForTotalColumn
    ) throws Exception {
        Action action = (Action) this.params.caller;
        if (level == maxLevel) {
            // This maps the header depth back to the group column whose values form that level.
            int index = level + params.groupSeparationIndex;
            // The index reaches the group count only for the name row that generate requests after
            // the key rows.
            if (index < params.groupColumnIndexes.size()) {
                int columnIndex = params.groupColumnIndexes.get(index);
                for (Map.Entry<Object, Map> entry : dataColumnHeaderStructure.entrySet()) {
                    Object key = entry.getKey();
                    // The total branch is matched by reference to TOTAL_SIGN, not by equals. Below
                    // it the span uses the total column set, which can differ from the normal data
                    // columns.
                    int colSpan = getDataColumnHeaderColumnSpan(entry.getValue(), isForTotalColumn || key == GroupingAnalyzer.TOTAL_SIGN);
                    // A null key gets an empty cell over its span.
                    String text = "";
                    if (key != null) {
                        // Keys are formatted with the format of their group column. The total key
                        // is instead shown as the dictionary's "Total" label, without formatting.
                        Format format = params.formats.get(columnIndex);
                        if (key == GroupingAnalyzer.TOTAL_SIGN) {
                            key = action.getString(params.dic, "Total");
                            format = null;
                        }
                        if (format == null) {
                            text = String.valueOf(key);
                        } else {
                            try {
                                text = format.format(key);
                            } catch (IllegalArgumentException e) {
                                text = String.valueOf(key);
                            }
                        }
                    }
                    XlsxHelper.inlineStringCell(output, xlsxRowIndex, xlsxColIndex, style, text, 0, colSpan, mergedCells);
                }
            } else {
                // Below a total branch, the name row lists the total columns, because the spans
                // computed above counted those columns.
                if (isForTotalColumn) {
                    for (int idx : totalColumnIndexes) {
                        writeColumnHeader(idx, 0, 0, style);
                    }
                } else {
                    for (int idx : dataColumnIndexes) {
                        writeColumnHeader(idx, 0, 0, style);
                    }
                }
            }
        } else {
            for (Map.Entry<Object, Map> entry : dataColumnHeaderStructure.entrySet()) {
                // Passing a total key switches the rest of that branch to the total column set.
                if (entry.getKey() == GroupingAnalyzer.TOTAL_SIGN) {
                    writeDataColumnHeader(
                            entry.getValue(), level + 1, maxLevel, style, true
                    );
                } else {
                    writeDataColumnHeader(
                            entry.getValue(), level + 1, maxLevel, style, isForTotalColumn
                    );
                }
            }
        }
    }

    /**
     * The label comes from the dictionary entry named after the field node. Without a field list
     * it is "Field_" plus the position, for example "Field_3".
     */
    private void writeColumnHeader(int index, int rowSpan, int colSpan, int style) throws Exception {
        String columnName;

        if (params.fieldList != null) {
            DictionaryNode dicField = params.fieldList.get(index);
            Action action = (Action) this.params.caller;
            columnName = action.getString(params.dic, dicField.getNodeName());
        } else {
            columnName = "Field_" + index;
        }

        XlsxHelper.inlineStringCell(output, xlsxRowIndex, xlsxColIndex, style, columnName, rowSpan, colSpan, mergedCells);
    }

    /**
     * This writes one node and its subtree. It first opens a row if none is open. If the level is
     * a row group, it then writes the node's group cell spanning totalRowCount rows. Next it
     * recurses into the children, or the column keys, or writes the leaf rows. Last it writes the
     * node's total subtree. In column mode the row stays open across the whole subtree and is
     * closed at the separation level.
     */
    protected void generateHierachyData(
            HierachyData data,
            int level,
            boolean isTotal,
            boolean isForTotalColumn,
            boolean isFirstTotal
    ) throws Exception {

        Action action = (Action) this.params.caller;

        // A row opened mid-tree first gets level-1 empty cells under the merged group cells of its
        // ancestors. For example, a second child at level 2 gets 1 blank cell and then its own
        // cell.
        openTR(isTotal, level - 1);
        if (level > 0) {
            // Data index 0 berada di level 1
            if (params.groupSeparationIndex <= 0 || level <= params.groupSeparationIndex) {
                // Kolom Group
                int physicalIndex = level - 1;

                int index = params.groupColumnIndexes.get(physicalIndex);
                int type = params.columnTypes.get(index);
                Format format = params.formats.get(index);
                String stylePostFix = params.cssClasses.get(index);

                String relatedBaseStyle;
                if (isTotal) {
                    relatedBaseStyle = "group_header";
                } else {
                    relatedBaseStyle = "header";
                }
                // A total node's key has been replaced by the "Total" label, so it is written as
                // plain text. Its type, format and style suffix are dropped.
                if (isFirstTotal) {
                    type = DBAction.TYPE_STRING;
                    stylePostFix = null;
                    format = null;
                }
                int cellStyle;
                String hierachyKey;
                if (type == DBAction.TYPE_FLOAT) {
                    hierachyKey = (data.hierachyKey == null ? null : String.valueOf(data.hierachyKey));
                    // The style name is the base plus the column's CSS class, for example
                    // "header_x". It falls back to the type style, here "header_float", when that
                    // name is not mapped. A null suffix makes the name end in "_null".
                    cellStyle = getStyleIndex(relatedBaseStyle + "_" + stylePostFix, relatedBaseStyle + "_" + "float");
                    XlsxHelper.valueCell(
                            output, xlsxRowIndex, xlsxColIndex, cellStyle, hierachyKey, data.totalRowCount, 1, mergedCells
                    );
                } else if (type == DBAction.TYPE_INTEGER) {
                    hierachyKey = (data.hierachyKey == null ? null : String.valueOf(data.hierachyKey));
                    cellStyle = getStyleIndex(relatedBaseStyle + "_" + stylePostFix, relatedBaseStyle + "_" + "int");
                    XlsxHelper.valueCell(
                            output, xlsxRowIndex, xlsxColIndex, cellStyle, hierachyKey, data.totalRowCount, 1, mergedCells
                    );
                } else if (type == DBAction.TYPE_DATE) {
                    hierachyKey = (data.hierachyKey == null ? null : formatColumn(data.hierachyKey, format));
                    cellStyle = getStyleIndex(relatedBaseStyle + "_" + stylePostFix, relatedBaseStyle + "_" + "date");
                    XlsxHelper.inlineStringCell(
                            output, xlsxRowIndex, xlsxColIndex, cellStyle, hierachyKey, data.totalRowCount, 1, mergedCells
                    );
                } else {
                    hierachyKey = (data.hierachyKey == null ? null : formatColumn(data.hierachyKey, format));
                    cellStyle = getStyleIndex(relatedBaseStyle + "_" + stylePostFix, relatedBaseStyle + "_" + "string");
                    XlsxHelper.inlineStringCell(
                            output, xlsxRowIndex, xlsxColIndex, cellStyle, hierachyKey, data.totalRowCount, 1, mergedCells
                    );
                }
            }
        }

        if (level < params.groupColumnIndexes.size()) {
            // Belum di kolom terluar, cari lebih dalam (akan dapat HierachyData)
            if (params.groupSeparationIndex > 0 && level >= params.groupSeparationIndex) {
                int structureLevel = level - params.groupSeparationIndex;
                for (Iterator<Map.Entry<Object, Map>> itr = columnHeaderStructurePath[structureLevel].entrySet().iterator();
                        itr.hasNext();) {
                    Map.Entry<Object, Map> item = itr.next();
                    Object key = item.getKey();
                    // The next path slot is set to this key's subtree before recursing, so the
                    // deeper level walks only the keys under it.
                    if (structureLevel + 1 < columnHeaderStructurePath.length) {
                        columnHeaderStructurePath[structureLevel + 1] = item.getValue();
                    }
                    if (GroupingAnalyzer.TOTAL_SIGN == key) {
                        if (data.totalData != null) {
                            // The total branch is labelled with the dictionary's "Total" text.
                            // Without total data, the columns under the total key are filled with
                            // blanks.
                            data.totalData.hierachyKey = action.getString(params.dic, "Total");
                            generateHierachyData(
                                    data.totalData, level + 1, true, true, true);
                        } else {
                            // The style is "group" inside a total, or else the parity style.
                            // getRowStyle gets no row here, so it always answers by parity.
                            generateEmptyHierachyData(level + 1, true, isTotal ? "group" : getRowStyle(rowIndex, null));
                        }
                    } else {
                        HierachyData child = data.getChild(key);
                        if (child != null) {
                            generateHierachyData(child, level + 1, isTotal, isForTotalColumn, false);
                        } else {
                            generateEmptyHierachyData(level + 1, isTotal, isTotal ? "group" : getRowStyle(rowIndex, null));
                        }
                    }
                }
            } else {
                // In row-group mode only the children that exist are written, in list order, and
                // each one opens its own rows.
                if (data.childs != null) {
                    for (HierachyData child : data.childs) {
                        generateHierachyData(child, level + 1, isTotal, isForTotalColumn, false);
                    }
                }
            }
        } else {
            if (data.rows != null && data.rows.size() > 0) {
                for (Object[] row : data.rows) {
                    // openTR does nothing if the row is already open. So in column mode all the
                    // cells of one row are appended to the row opened higher up.
                    openTR(isTotal, level);
                    generateXlsxRow(row, isTotal ? "group" : getRowStyle(rowIndex, row), isTotal, isForTotalColumn);
                }
            }
        }

        // Row totals follow the node's children at the next level, styled as totals. In column
        // mode this only applies to the row-group levels, because column totals come from the
        // total keys.
        if ((params.groupSeparationIndex <= 0 || level < params.groupSeparationIndex) && data.totalData != null) {
            data.totalData.hierachyKey = action.getString(params.dic, "Total");
            generateHierachyData(data.totalData, level + 1, true, isForTotalColumn, true);
        }
        // In column mode, a row is finished once the node at the separation level has written the
        // cells for all its column keys.
        if (params.groupSeparationIndex > 0 && level == params.groupSeparationIndex) {
            closeTR();
        }
    }

    /**
     * This returns the base style name for a data row. When a style field is set, its non-empty
     * value is used, taken from the row itself or from the first row found by following the first
     * child down a node. Otherwise it alternates by parity, so rowIndex 0 gives "even" and 1 gives
     * "odd".
     */
    public String getRowStyle(int rowIndex, Object data) {
        // data: HierachyData atau Object[]
        if (params.rowStyleFieldIndex >= 0) {
            Object[] row = null;
            if (!(data instanceof Object[])) {
                HierachyData hData = (HierachyData) data;
                while (hData != null) {
                    if (hData.rows != null && hData.rows.size() > 0) {
                        row = hData.rows.get(0);
                        break;
                    } else if (hData.childs != null && hData.childs.size() > 0) {
                        hData = hData.childs.get(0);
                    } else {
                        break;
                    }
                }
            } else {
                row = (Object[]) data;
            }
            if (row != null) {
                Object value = row[params.rowStyleFieldIndex];
                if (value != null && !value.equals("")) {
                    return String.valueOf(value);
                }
            }
        }

        if (rowIndex % 2 == 0) {
            return "even";
        } else {
            return "odd";
        }
    }

    /**
     * This fills the cells of a column branch that has no data. It follows the same key path as
     * the data walk and writes empty cells with the data or total column styles under each leaf.
     * It writes no group cells and does not open or close rows.
     */
    protected void generateEmptyHierachyData(int level, boolean isTotal, String rowStyle) throws Exception {
        if (level < params.groupColumnIndexes.size()) {
            // This is only reached in column mode, where the levels from the separation index on
            // map onto the header path slots.
            int structureLevel = level - params.groupSeparationIndex;
            for (Iterator<Map.Entry<Object, Map>> itr = columnHeaderStructurePath[structureLevel].entrySet().iterator();
                    itr.hasNext();) {
                Map.Entry<Object, Map> item = itr.next();
                Object key = item.getKey();
                if (structureLevel + 1 < columnHeaderStructurePath.length) {
                    columnHeaderStructurePath[structureLevel + 1] = item.getValue();
                }
                // Once a total key is passed, the blanks cover the total columns, because the
                // header spans counted those columns.
                if (GroupingAnalyzer.TOTAL_SIGN == key) {
                    generateEmptyHierachyData(level + 1, true, rowStyle);
                } else {
                    generateEmptyHierachyData(level + 1, isTotal, rowStyle);
                }
            }
        } else {
            if (isTotal) {
                for (int index : totalColumnIndexes) {
                    int type = params.columnTypes.get(index);
                    String stylePostFix = params.cssClasses.get(index);
                    int cellStyle;
                    String baseStyle = rowStyle;
                    if (type == DBAction.TYPE_FLOAT) {
                        cellStyle = getStyleIndex(
                                baseStyle + "_" + stylePostFix, baseStyle + "_" + "float");
                    } else if (type == DBAction.TYPE_INTEGER) {
                        cellStyle = getStyleIndex(
                                baseStyle + "_" + stylePostFix, baseStyle + "_" + "int");
                    } else if (type == DBAction.TYPE_DATE) {
                        cellStyle = getStyleIndex(
                                baseStyle + "_" + stylePostFix, baseStyle + "_" + "date");
                    } else {
                        cellStyle = getStyleIndex(
                                baseStyle + "_" + stylePostFix, baseStyle + "_" + "string");
                    }
                    XlsxHelper.inlineStringCell(output, xlsxRowIndex, xlsxColIndex, cellStyle, "");
                }
            } else {
                for (int index : dataColumnIndexes) {
                    int type = params.columnTypes.get(index);
                    String stylePostFix = params.cssClasses.get(index);
                    String baseStyle = rowStyle;
                    int cellStyle;
                    if (type == DBAction.TYPE_FLOAT) {
                        cellStyle = getStyleIndex(
                                baseStyle + "_" + stylePostFix, baseStyle + "_" + "float");
                    } else if (type == DBAction.TYPE_INTEGER) {
                        cellStyle = getStyleIndex(
                                baseStyle + "_" + stylePostFix, baseStyle + "_" + "int");
                    } else if (type == DBAction.TYPE_DATE) {
                        cellStyle = getStyleIndex(
                                baseStyle + "_" + stylePostFix, baseStyle + "_" + "date");
                    } else {
                        cellStyle = getStyleIndex(
                                baseStyle + "_" + stylePostFix, baseStyle + "_" + "string");
                    }
                    XlsxHelper.inlineStringCell(output, xlsxRowIndex, xlsxColIndex, cellStyle, "");
                }
            }
        }
    }

    /**
     * This makes openTR and closeTR idempotent, so nested recursion shares one open row and only
     * the first opener writes its leading cells.
     */
    private boolean isTROpened = false;

    /**
     * Opening a row writes one empty, type-styled cell for each of the first level group columns.
     * These empty cells keep the row's own cells aligned under the merged ancestor cells.
     */
    private void openTR(boolean isTotal, int level) throws Exception {
        if (isTROpened) {
            return;
        }
        isTROpened = true;
        XlsxHelper.beginRow(output, xlsxRowIndex, xlsxColIndex, 0, visibleColumnCount);
        String relatedBaseStyle;
        if (isTotal) {
            relatedBaseStyle = "group_header";
        } else {
            relatedBaseStyle = "header";
        }
        for (int i = 0; i < level; i++) {
            int index = params.groupColumnIndexes.get(i);
            int type = params.columnTypes.get(index);
            String stylePostFix = params.cssClasses.get(index);

            int cellStyle;
            if (type == DBAction.TYPE_FLOAT) {
                cellStyle = getStyleIndex(relatedBaseStyle + "_" + stylePostFix, relatedBaseStyle + "_" + "float");
            } else if (type == DBAction.TYPE_INTEGER) {
                cellStyle = getStyleIndex(relatedBaseStyle + "_" + stylePostFix, relatedBaseStyle + "_" + "int");
            } else if (type == DBAction.TYPE_DATE) {
                cellStyle = getStyleIndex(relatedBaseStyle + "_" + stylePostFix, relatedBaseStyle + "_" + "date");
            } else {
                cellStyle = getStyleIndex(relatedBaseStyle + "_" + stylePostFix, relatedBaseStyle + "_" + "string");
            }
            XlsxHelper.inlineStringCell(
                    output, xlsxRowIndex, xlsxColIndex, cellStyle, "");
        }
    }

    /**
     * Closing a row advances rowIndex, which changes the parity style for the following rows.
     */
    private void closeTR() throws Exception {
        if (!isTROpened) {
            return;
        }
        XlsxHelper.endRow(output, xlsxRowIndex);
        isTROpened = false;
        rowIndex++;
    }

    /**
     * Inside a total column branch the total columns are written, otherwise the data columns. Only
     * row mode closes the row after each data row, because column mode keeps appending to it.
     */
    protected void generateXlsxRow(Object[] row, String rowStyle, boolean isTotal, boolean isForTotalColumn) throws Exception {
        if (isForTotalColumn) {
            for (int i : totalColumnIndexes) {
                generateXlsxCol(row[i], i, rowStyle, isTotal, isForTotalColumn);
            }
        } else {
            for (int i : dataColumnIndexes) {
                generateXlsxCol(row[i], i, rowStyle, isTotal, isForTotalColumn);
            }
        }
        if (params.groupSeparationIndex <= 0) {
            closeTR();
        }
    }

    protected void generateXlsxCol(Object column, int index, String rowStyle, boolean isTotal, boolean isForTotalColumn) throws Exception {
        // Data Column
        int type = params.columnTypes.get(index);
        int cellStyle;
        Format format = params.formats.get(index);
        String stylePostFix = params.cssClasses.get(index);
        // A mapped value replaces the raw value and is written as plain text. For example, a map
        // {"1"="Yes"} turns the Integer 1 into "Yes", and a value missing from the map becomes
        // null.
        if (column != null && columnMappedValue != null && columnMappedValue[index] != null) {
            column = columnMappedValue[index].get(String.valueOf(column));
            type = DBAction.TYPE_STRING;
            format = null;
            stylePostFix = null;
        }
        // Float and integer values go through valueCell as number text, while dates and all other
        // types are written as formatted strings.
        if (type == DBAction.TYPE_FLOAT) {
            cellStyle = getStyleIndex(
                    rowStyle + "_" + stylePostFix, rowStyle + "_" + "float");
            XlsxHelper.valueCell(
                    output, xlsxRowIndex, xlsxColIndex, cellStyle, (column == null ? null : String.valueOf(column)));
        } else if (type == DBAction.TYPE_INTEGER) {
            cellStyle = getStyleIndex(
                    rowStyle + "_" + stylePostFix, rowStyle + "_" + "int");
            XlsxHelper.valueCell(
                    output, xlsxRowIndex, xlsxColIndex, cellStyle, (column == null ? null : String.valueOf(column)));
        } else if (type == DBAction.TYPE_DATE) {
            String text = formatColumn(column, format);
            cellStyle = getStyleIndex(
                    rowStyle + "_" + stylePostFix, rowStyle + "_" + "date");
            XlsxHelper.inlineStringCell(
                    output, xlsxRowIndex, xlsxColIndex, cellStyle, text);
        } else {
            String text = formatColumn(column, format);
            cellStyle = getStyleIndex(
                    rowStyle + "_" + stylePostFix, rowStyle + "_" + "string");
            XlsxHelper.inlineStringCell(
                    output, xlsxRowIndex, xlsxColIndex, cellStyle, text);
        }
    }

    /**
     * This returns the position of a field among the group columns, or -1 if it is not a group
     * column, using a linear scan.
     */
    protected int getGroupIndex(int index) {
        int i = 0;
        for (int x : params.groupColumnIndexes) {
            if (index == x) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Null stays null, so the cell gets no text. A Format that rejects the value's type falls back
     * to the value's plain text.
     */
    private String formatColumn(Object column, Format format) throws Exception {
        if (column == null) {
            return null;
        } else if (format == null) {
            return String.valueOf(column);
        } else {
            try {
                return format.format(column);
            } catch (IllegalArgumentException e) {
                return String.valueOf(column);
            }
        }
    }

    /**
     * A missing or negative mapping is treated as undefined. The default name is tried next, and
     * if that is also undefined, a warning is logged and style index 0 is used.
     */
    public int getStyleIndex(String style, String defaultStyle) {
        Integer result = null;

        if (style != null && !style.isEmpty()) {
            result = styleMap.get(style);
        }
        if (result == null || result < 0) {
            if (defaultStyle != null && !defaultStyle.isEmpty()) {
                result = styleMap.get(defaultStyle);
            }
        }
        if (result == null || result < 0) {
            logger.log(Level.WARNING,
                    "Style ''{0}'' is not defined, using default style",
                    StringUtil.nvlEx(style, defaultStyle)
            );
            result = 0;
        }
        return result;
    }

    /**
     * The number of cells under a header: each leaf takes the total columns once a total branch is
     * entered, else the data columns.
     */
    private int getDataColumnHeaderColumnSpan(Map<Object, Map> structure, boolean isForTotalColumn) {
        // An empty or missing subtree is a leaf, and it counts the total or data columns. For
        // example, leaf keys A, B and the total key, with 2 data columns and 1 total column, give
        // 2 + 2 + 1 = 5.
        if (structure == null || structure.isEmpty()) {
            return isForTotalColumn ? totalColumnIndexes.size() : dataColumnIndexes.size();
        }
        int result = 0;
        for (Map.Entry<Object, Map> entry : structure.entrySet()) {
            result += getDataColumnHeaderColumnSpan(entry.getValue(), isForTotalColumn || entry.getKey() == GroupingAnalyzer.TOTAL_SIGN);
        }
        return result;
    }
}
