/*
 * Renders a grouped result set, held as a HierachyData tree, into an HTML table written to
 * params.output. generate first fills per-run state: the visible data and total column lists,
 * per-column value mappings and, with column grouping, the column header path. It then writes the
 * header and body in merged (style 0) or cascaded (style 1) layout. Group columns before
 * groupSeparationIndex become row headers; those from it on become column headers built from the
 * columnHeaderStructure map tree, which the body walk follows so each cell lands under its header.
 * The row methods share an open-row flag through openTR and closeTR so nested calls add cells to
 * one tr.
 */
package com.tellelor.wak.generator.html;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.Action;
import com.tellelor.wak.analyzer.GroupingAnalyzer;
import com.tellelor.wak.html.HtmlHelper;
import com.tellelor.wak.mgr.DictionaryHelper;
import com.tellelor.wak.model.HierachyData;

import java.io.IOException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All state lives in instance fields set by generate, so one instance renders one table at a time
 * and generate must run before any other method.
 */
public class HierachyDataHtmlGeneratorImpl implements HierachyDataHtmlGenerator {

	protected HierachyDataHtmlGeneratorParams params;

	@Override
	public void generate(HierachyDataHtmlGeneratorParams params, HierachyData data) throws Exception {
		this.params= params;
		Action action= (Action)params.caller;

		// Only column grouping needs the header path. Slot 0 holds the root of the column header
		// tree, and deeper slots are filled while the body is walked. With 3 group columns and
		// separation index 1 the array has 2 slots.
		if (params.groupSeparationIndex>0) {
			columnHeaderStructurePath= new Map[params.groupColumnIndexes.size()-params.groupSeparationIndex];
			columnHeaderStructurePath[0]= params.columnHeaderStructure;
		}

		this.dataColumnIndexes= new ArrayList<Integer>();
		this.totalColumnIndexes= new ArrayList<Integer>();
		// A column gets its own cells only if it is not hidden and is not a group column, since
		// group columns appear as header cells instead. The HideInNormalColumn and
		// HideInTotalColumn flags then put it in the plain list, the total list or both, so the
		// two lists can differ in length.
		for (int columnIndex=0; columnIndex<params.columnCount; columnIndex++)
			if ((params.hiddenFieldIndexes==null || params.hiddenFieldIndexes.indexOf(columnIndex)<0) && this.getGroupIndex(columnIndex)<0) {
				boolean hideInNormalColumn= false;
				boolean hideInTotalColumn= false;
				if (params.fieldList!=null) {
					// fieldList is read by column index, so when present it needs an entry for
					// every column index.
					DictionaryNode fieldNode= params.fieldList.get(columnIndex);
					hideInNormalColumn= DictionaryHelper.booleanValue(action, fieldNode.getChildIgnoreCase("HideInNormalColumn"), false);
					hideInTotalColumn= DictionaryHelper.booleanValue(action, fieldNode.getChildIgnoreCase("HideInTotalColumn"), false);
				}
				if (!hideInNormalColumn)
					dataColumnIndexes.add(columnIndex);
				if (!hideInTotalColumn)
					totalColumnIndexes.add(columnIndex);
			}

		if (params.fieldList!=null) {
			// Mapping tables are stored by field position and read by column index in formatValue;
			// a null entry means the column has no mapping.
			this.columnMappedValue= new Map[params.fieldList.size()];
			int fieldIndex= 0;
			for (DictionaryNode fieldNode : params.fieldList) {
				this.columnMappedValue[fieldIndex]= HtmlHelper.getMappedData(action, fieldNode);
				fieldIndex++;
			}
		} else
			this.columnMappedValue= null;

		// rowIndex counts rows closed by closeTR during this run.
		this.rowIndex= 0;

		params.output.write("<div class=\"table_container\"><table class=\"data_table\" id=\"result_data_table" + action.getId() + "\" " + params.tableExtra + ">\n");

		params.output.write("\t<thead>\n");
		params.output.write(action.getString(action.getConfig(), "Html.TableHeader"));
		// Only styles 0 and 1 produce header rows and group rows; any other value leaves both
		// sections without generated rows.
		if (params.groupingStyle==0)
			this.generateMergedTHead();
		else if (params.groupingStyle==1)
			this.generateCascadedTHead();
		params.output.write("\t</thead>\n");

		params.output.write("\t<tbody>\n");
		if (data.totalRowCount>0) {
			if (params.groupingStyle==0)
				this.generateMergedHierachyData(data, 0, false, false, false);
			else if (params.groupingStyle==1)
				this.generateCascadedHierachyData(data, 0, false, false, false, "", 0, 0);
		} else {
			// Column-group columns are folded into header cells, so they do not add columns: with
			// 10 columns, 3 group columns and separation index 1 the message spans 10+1-3 = 8
			// cells. A negative index keeps the full column count.
			int colspan= params.columnCount;
			if (params.groupSeparationIndex>=0) colspan+= params.groupSeparationIndex-params.groupColumnIndexes.size();
			params.output.write("\t\t<tr class=\"even\"><td style=\"font-size:110%;\" colspan=\"" + colspan + "\">\n");
			params.output.write(StringEscapeUtil.escapeHtml(action.getString(params.dic, "Message.NoDataFound")));
			params.output.write("\t\t</td></tr>\n");
		}
		params.output.write("\t</tbody>\n");

		params.output.write("</table></div>\n");
	}

	/**
	 * Without column grouping, writes one row: group column titles, then data column titles. With
	 * column grouping, writes one row per column-group level, plus a final row of data column
	 * titles when there is more than one data column; the row-group titles span all those rows.
	 */
	private void generateMergedTHead() throws Exception {
		if (params.groupSeparationIndex<=0) {
			params.output.write("\t\t<tr>\n");
			for (int columnIndex : params.groupColumnIndexes)
				this.writeColumnHeader(columnIndex, 0, 0, false);
			for (int columnIndex : this.dataColumnIndexes)
				this.writeColumnHeader(columnIndex, 0, 0, false);
			params.output.write("\t\t</tr>\n");
		} else {
			params.output.write("\t\t<tr>\n");

			// With 3 group columns, separation 1 and 2 data columns, the row-group titles span 2+1
			// = 3 rows. With a single data column its title row is dropped and the span stays 2.
			int rowSpan= params.groupColumnIndexes.size()-params.groupSeparationIndex;
			if (this.dataColumnIndexes.size()>1) rowSpan++;
			for (int index=0; index<params.groupSeparationIndex; index++)
				this.writeColumnHeader(params.groupColumnIndexes.get(index), rowSpan, 0, false);

			for (int index=0; index<params.groupColumnIndexes.size()-params.groupSeparationIndex; index++) {
				this.writeDataColumnHeader(params.columnHeaderStructure, 0, index, false);
				// A row break follows every level except the last, and also follows the last when
				// a data-title row comes next, so the rows written match the rowSpan above.
				if (this.dataColumnIndexes.size()>1 || index<params.groupColumnIndexes.size()-params.groupSeparationIndex-1) {					
					params.output.write("\t\t</tr>\n");
					params.output.write("\t\t<tr>\n");
				}
			}

			// The data-title row is asked for at the level just past the last group column, which
			// writeDataColumnHeader answers with column titles.
			if (this.dataColumnIndexes.size()>1)
				this.writeDataColumnHeader(params.columnHeaderStructure, 0, params.groupColumnIndexes.size()-params.groupSeparationIndex, false);
			
			params.output.write("\t\t</tr>\n");
		}
	}

	/**
	 * Uses the same row layout as the merged header, but all row-group titles share one cell,
	 * joined by line breaks, that spans the row-group columns.
	 */
	private void generateCascadedTHead() throws Exception {
		Action action= (Action)params.caller;

		if (params.groupSeparationIndex<=0) {
			params.output.write("\t\t<tr>\n");
			
			params.output.write("\t\t\t<th");
			params.output.write(" colspan=" + params.groupColumnIndexes.size());
			params.output.write(">");
			for (int columnIndex : params.groupColumnIndexes) {
				// The first group column is recognised by its value, so every later title is
				// preceded by a line break.
				if (columnIndex!=params.groupColumnIndexes.get(0)) params.output.write("<br />");
				if (params.fieldList!=null) {
					DictionaryNode fieldNode= params.fieldList.get(columnIndex);
					String title= action.getString(params.dic, fieldNode.getNodeName());
					// Titles are escaped unless escapeHtmlList holds false for the column; columns
					// beyond the list's end are escaped.
					if (columnIndex>=params.escapeHtmlList.size() || params.escapeHtmlList.get(columnIndex))
						title= StringEscapeUtil.escapeHtml(title);
					params.output.write(title);
				} else {
					params.output.write("FIELD_" + columnIndex);
				}
			}
			params.output.write("</th>\n");
			
			for (int columnIndex : this.dataColumnIndexes)
				this.writeColumnHeader(columnIndex, 0, 0, false);
			params.output.write("\t\t</tr>\n");
		} else {
			params.output.write("\t\t<tr>\n");

			int rowSpan= params.groupColumnIndexes.size()-params.groupSeparationIndex;
			if (this.dataColumnIndexes.size()>1) rowSpan++;
			
			params.output.write("\t\t\t<th");
			if (rowSpan>1)
				params.output.write(" rowspan=" + rowSpan);
			// The shared title cell spans one column per row-group column.
			params.output.write(" colspan=" + params.groupSeparationIndex);
			params.output.write(">");
			for (int index=0; index<params.groupSeparationIndex; index++) {
				if (index>0) params.output.write("<br />");
				int columnIndex= params.groupColumnIndexes.get(index);
				if (params.fieldList!=null) {
					DictionaryNode fieldNode= params.fieldList.get(columnIndex);
					String title= action.getString(params.dic, fieldNode.getNodeName());
					if (columnIndex>=params.escapeHtmlList.size() || params.escapeHtmlList.get(columnIndex))
						title= StringEscapeUtil.escapeHtml(title);
					params.output.write(title);
				} else {
					params.output.write("FIELD_" + columnIndex);
				}
			}
			params.output.write("</th>\n");
			
			for (int index=0; index<params.groupColumnIndexes.size()-params.groupSeparationIndex; index++) {
				this.writeDataColumnHeader(params.columnHeaderStructure, 0, index, false);
				if (this.dataColumnIndexes.size()>1 || index<params.groupColumnIndexes.size()-params.groupSeparationIndex-1) {					
					params.output.write("\t\t</tr>\n");
					params.output.write("\t\t<tr>\n");
				}
			}

			if (this.dataColumnIndexes.size()>1)
				this.writeDataColumnHeader(params.columnHeaderStructure, 0, params.groupColumnIndexes.size()-params.groupSeparationIndex, false);
			
			params.output.write("\t\t</tr>\n");
		}
	}

	/**
	 * Walks the column header map tree depth-first and writes only the cells at expectedLevel, so
	 * one call yields one header row. Keys are taken in the maps' iteration order; the body walk
	 * iterates the same maps, which keeps headers and cells aligned.
	 */
	private void writeDataColumnHeader(Map<Object, Map> map, int level, int expectedLevel, boolean isTotalColumn) throws Exception {
		Action action= (Action)params.caller;
		if (level==expectedLevel) {
			// Header level 0 corresponds to the first group column after the separation index.
			int groupIndex= level+params.groupSeparationIndex;
			if (groupIndex<params.groupColumnIndexes.size()) {
				int columnIndex= params.groupColumnIndexes.get(groupIndex);
				for (Map.Entry<Object,Map> entry : map.entrySet()) {
					Object key= entry.getKey();
	
					params.output.write("\t\t\t<th");
					// The span counts the leaf cells below this key. Once the total key is passed,
					// descendants count total columns instead of data columns.
					int colSpan= this.getDataColumnHeaderColumnSpan(entry.getValue(), isTotalColumn || key==GroupingAnalyzer.TOTAL_SIGN);
					if (colSpan>1)
						params.output.write(" colspan=" + colSpan);
					params.output.write(">");
	
					// A null key leaves the cell empty. The total key, matched by identity, is
					// shown as the localized Total text without the column's format.
					if (key!=null) {
						Format format= params.formats.get(columnIndex);
						if (key==GroupingAnalyzer.TOTAL_SIGN) {
							key= action.getString(params.dic, "Total");
							format= null;
						}
						params.output.write(this.formatValue(format, key, columnIndex));						
					}
	
					params.output.write("</th>\n");
				}
			} else if (isTotalColumn) {
				for (int columnIndex : totalColumnIndexes)
					this.writeColumnHeader(columnIndex, 0, 0, isTotalColumn);
			} else {
				for (int columnIndex : dataColumnIndexes)
					this.writeColumnHeader(columnIndex, 0, 0, isTotalColumn);
			}
		} else {
			// Above the expected level the walk only descends. Crossing the total key marks every
			// descendant as a total column.
			for (Map.Entry<Object,Map> entry : map.entrySet()) {
				if (entry.getKey()==GroupingAnalyzer.TOTAL_SIGN)
					this.writeDataColumnHeader(entry.getValue(), level+1, expectedLevel, true);
				else
					this.writeDataColumnHeader(entry.getValue(), level+1, expectedLevel, isTotalColumn);
			}
		}
	}

	/**
	 * Writes one title cell. Spans of 0 or 1 are omitted, so the cell keeps its default size.
	 * Without a field list the title is FIELD_ followed by the column index.
	 */
	private void writeColumnHeader(int columnIndex, int rowSpan, int colSpan, boolean isTotalColumn) throws Exception {
		params.output.write("\t\t\t<th");
		if (rowSpan>1)
			params.output.write(" rowspan=" + rowSpan);
		if (colSpan>1)
			params.output.write(" colspan=" + colSpan);
		params.output.write(">");

		if (params.fieldList!=null) {
			DictionaryNode fieldNode= params.fieldList.get(columnIndex);
			Action action= (Action)params.caller;
			String title= action.getString(params.dic, fieldNode.getNodeName());
			if (columnIndex>=params.escapeHtmlList.size() || params.escapeHtmlList.get(columnIndex))
				title= StringEscapeUtil.escapeHtml(title);
			params.output.write(title);
		} else {
			params.output.write("FIELD_" + columnIndex);
		}
		params.output.write("</th>\n");
	}

	/**
	 * Writes the cell labelling a group key. Its class is the group column's class with _header
	 * appended, or header when none is set. A nonempty htmlList entry replaces the whole content;
	 * otherwise the formatted key sits between the column's open and close markup. In each
	 * template, $ValueN$ becomes column N of the group's first row and $Value$ becomes the
	 * formatted key.
	 */
	private void writeHierachyHeader(HierachyData data, Object key, int groupColumnIndex, int colSpan, int rowSpan) throws Exception {
		String cssClass= params.cssClasses.get(groupColumnIndex);
		if (cssClass==null || cssClass.isEmpty())
			params.output.write("<td class=\"header\"");
		else {
			params.output.write("<td class=\"");
			params.output.write(cssClass);
			params.output.write("_header\"");
		}
		if (colSpan>1) {
			params.output.write(" colspan=");
			params.output.write(String.valueOf(colSpan));
		}
		if (rowSpan>1) {
			params.output.write(" rowspan=");
			params.output.write(String.valueOf(rowSpan));
		}
		params.output.write(">");

		Format format= params.formats.get(groupColumnIndex);
		String formattedValue= this.formatValue(format, key, groupColumnIndex);
		// An index beyond htmlList is treated as having no template.
		String htmlFormat= groupColumnIndex>=params.htmlList.size()?"":params.htmlList.get(groupColumnIndex);
		// When the group has no first row, $ValueN$ placeholders are left as written and only
		// $Value$ is replaced.
		Object[] row= data.getFirstRow();

		if (htmlFormat!=null && !htmlFormat.isEmpty()) {
			String html= htmlFormat;
			if (row!=null) {
				for (int i= 0; i<row.length; i++) {
					html= StringUtil.replaceAllIgnoreCase(html, "$Value" + i + "$", this.rowValueHtml(row, i));
				}
			}
			html= StringUtil.replaceAllIgnoreCase(html,  "$Value$", formattedValue);
			params.output.write(html);
		} else {
			// Open and close markup are added only when their lists reach this column.
			if (groupColumnIndex<params.openHtmlList.size()) {
				String open= params.openHtmlList.get(groupColumnIndex);
				if (row!=null) {
					for (int i= 0; i<row.length; i++) {
						open= StringUtil.replaceAllIgnoreCase(open, "$Value" + i + "$", this.rowValueHtml(row, i));
					}
				}
				open= StringUtil.replaceAllIgnoreCase(open,  "$Value$", formattedValue);
				params.output.write(open);
			}

			this.writeColumn(formattedValue);

			if (groupColumnIndex<params.closeHtmlList.size()) {
				String close= params.closeHtmlList.get(groupColumnIndex);
				if (row!=null) {
					for (int i= 0; i<row.length; i++) {
						close= StringUtil.replaceAllIgnoreCase(close, "$Value" + i + "$", this.rowValueHtml(row, i));
					}
				}
				close= StringUtil.replaceAllIgnoreCase(close,  "$Value$", formattedValue);
				params.output.write(close);
			}			
		}

		params.output.write("</td>");
	}

	/**
	 * Produces cell text in four steps: map, format, stringify, escape. If the column has a
	 * mapping table, a nonempty value is replaced by the table entry for its string form, so a
	 * value missing from the table is written as empty. With the mapping {"1"=Yes}, the value 1
	 * becomes Yes and 2 becomes an empty string.
	 */
	public String formatValue(Format format, Object value, int columnIndex) {
		Object correctedValue= value;
		if (correctedValue!=null && !correctedValue.equals("")) {
			if (this.columnMappedValue!=null && this.columnMappedValue[columnIndex]!=null)
				correctedValue= this.columnMappedValue[columnIndex].get(String.valueOf(correctedValue));
		}
		
		// Null and empty values return an empty string before formatting, so a Format never
		// receives them.
		if (correctedValue==null || correctedValue.equals("")) return "";
		String formattedValue;
		if (format!=null) {
			// A Format that rejects the value's type throws IllegalArgumentException, and the
			// plain string form is written instead.
			try {
				formattedValue= format.format(correctedValue);
			} catch (IllegalArgumentException ex) {
				formattedValue= StringUtil.nvl(correctedValue, "");
			}
		} else {
			formattedValue= StringUtil.nvl(correctedValue, "");
		}

		// Escaping is the default; only an explicit false in escapeHtmlList keeps the raw text.
		if (columnIndex<params.escapeHtmlList.size() && !params.escapeHtmlList.get(columnIndex)) {
			// Keep original
		} else {
			// Escape
			formattedValue= StringEscapeUtil.escapeHtml(formattedValue);
		}

		return formattedValue;
	}

	/**
	 * Writes one group subtree; level is 0 at the root, and a node at level n is labelled by group
	 * column n-1. Rows are not closed per level. The tr opened here is reused by the first
	 * descendant row, so a group's header cell, with rowspan equal to the group's totalRowCount,
	 * is followed on the same line by its first child's cells.
	 */
	protected void generateMergedHierachyData(HierachyData data, int level, boolean isTotalRow, boolean isTotalColumn, boolean isFirstTotalData) throws Exception {
		Action action= (Action)params.caller;

		this.openTR(isTotalRow, data);
		
		if (level>0) {
			// Only row-group levels get a header cell; column-group levels are written as columns.
			if (params.groupSeparationIndex<=0 || level<=params.groupSeparationIndex) {
				int groupIndex= level-1;
				int groupColumnIndex= params.groupColumnIndexes.get(groupIndex);
				this.writeHierachyHeader(data, data.hierachyKey, groupColumnIndex, 0, data.totalRowCount);
			}
		}

		if (level<params.groupColumnIndexes.size()) {
			// At column-group levels the walk follows the header structure rather than the data.
			// Every header column therefore gets cells, even when the data lacks that key.
			if (params.groupSeparationIndex>0 && level>=params.groupSeparationIndex) {
				int headerIndex= level-params.groupSeparationIndex;
				for (Iterator<Map.Entry<Object, Map>> iterator= columnHeaderStructurePath[headerIndex].entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<Object, Map> entry= iterator.next();
					Object hierachyKey= entry.getKey();
					
					// Create path info for group columns
					if (headerIndex+1<columnHeaderStructurePath.length)
						columnHeaderStructurePath[headerIndex+1]= entry.getValue();
					
					// The total key is matched by identity. Group totals are labelled Total and
					// written with total-column cells; a missing total or child gets blank cells
					// so later columns stay aligned.
					if (GroupingAnalyzer.TOTAL_SIGN==hierachyKey) {
						if (data.totalData!=null) {
							data.totalData.hierachyKey= action.getString(params.dic, "Total");
							this.generateMergedHierachyData(data.totalData, level+1, isTotalRow, true, true);
						} else {
							this.generateMergedEmptyHierachyData(level+1, isTotalRow, true);
						}
					} else {
						HierachyData child= data.getChild(hierachyKey);
						if (child!=null) {
							this.generateMergedHierachyData(child, level+1, isTotalRow, isTotalColumn, false);
						} else {
							this.generateMergedEmptyHierachyData(level+1, isTotalRow, isTotalColumn);						
						}
					}
				}
			} else if (data.childs!=null) {
				for (HierachyData child : data.childs)
					this.generateMergedHierachyData(child, level+1, isTotalRow, isTotalColumn, false);
			}
		} else {
			// At the deepest level the group's detail rows are written.
			if (data.rows!=null && data.rows.size()>0) {
				for (Object[] row : data.rows) {
					this.generateHtmlRow(row, isTotalRow, isTotalColumn);
				}
			}
		}

		// At row-group levels the group's subtotal follows its details. It is flagged as a total
		// row so its cells get the _total class, and its key is replaced with the localized Total
		// text.
		if ((params.groupSeparationIndex<=0 || level<params.groupSeparationIndex) && data.totalData!=null) {
			data.totalData.hierachyKey= action.getString(params.dic, "Total");
			this.generateMergedHierachyData(data.totalData, level+1, true, isTotalColumn, true);
		}

		// At the separation level, all column-group cells for one row-group combination have been
		// written, so the row closes here; generateHtmlRow leaves rows open in this mode.
		if (params.groupSeparationIndex>0 && level==params.groupSeparationIndex)
			this.closeTR();
	}

	/**
	 * Writes a group subtree with the subtotal first: for a non-root group with totals, the total
	 * row carries the group key and the detail rows follow with a blank key cell.
	 * generatedHeaderCount counts the header cells written on this path and picks the group column
	 * for the next one. It is passed by value, so sibling groups see the same count.
	 */
	protected void generateCascadedHierachyData(HierachyData data, int level, boolean isTotalRow, boolean isTotalColumn, boolean isFirstTotalData, String titleHeader, int titleIndex, int generatedHeaderCount) throws Exception {
		Action action= (Action)params.caller;

		if (level>0 && (params.groupSeparationIndex<=0 || level<params.groupSeparationIndex) && data.totalData!=null) {
			data.totalData.hierachyKey= data.hierachyKey;
			this.openTR(isTotalRow, data);
			this.generateCascadedHierachyData(data.totalData, level+1, true, isTotalColumn, true, titleHeader, titleIndex, generatedHeaderCount);
			this.closeTR();
			// If the subtotal covers as many rows as the group itself, nothing further is written
			// for this group.
			if (data.totalData.totalRowCount==data.totalRowCount)
				return;
		}


		this.openTR(isTotalRow, data);

		if (level>0 && (params.groupSeparationIndex<=0 || level<=params.groupSeparationIndex)) {
			int groupIndex= generatedHeaderCount;
			int groupColumnIndex= params.groupColumnIndexes.get(groupIndex);
			int groupColumnCount= params.groupColumnIndexes.size();
			if (isFirstTotalData) {
				// A total row's key cell spans the remaining group columns only at or past the
				// last group level: with 2 group columns, a total at level 2 with no earlier
				// header cells gets colspan 2-0 = 2; at level 1 the span is 0 and is omitted.
				int colspan= level<groupColumnCount?0:level-generatedHeaderCount;
				this.writeHierachyHeader(data, data.hierachyKey, groupColumnIndex, colspan, 1);
				generatedHeaderCount++;
			} else {
				// Above the last group level the detail part shows a blank key cell, because the
				// key already sits on the total row. Its rowspan is totalRowCount-1, and it is
				// omitted when that is 1 or less.
				Object key= level<groupColumnCount?"":data.hierachyKey;
				this.writeHierachyHeader(data, key, groupColumnIndex, 0, data.totalRowCount-1);
				generatedHeaderCount++;
			}
		}

		if (level<params.groupColumnIndexes.size()) {
			if (params.groupSeparationIndex>0 && level>=params.groupSeparationIndex) {
				int headerIndex= level-params.groupSeparationIndex;
				for (Iterator<Map.Entry<Object, Map>> iterator= columnHeaderStructurePath[headerIndex].entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<Object, Map> entry= iterator.next();
					Object hierachyKey= entry.getKey();

					// Create path info for group columns
					if (headerIndex+1<columnHeaderStructurePath.length)
						columnHeaderStructurePath[headerIndex+1]= entry.getValue();

					if (GroupingAnalyzer.TOTAL_SIGN==hierachyKey) {
						if (data.totalData!=null) {
							data.totalData.hierachyKey= action.getString(params.dic, "Total");
							this.generateCascadedHierachyData(data.totalData, level+1, isTotalRow, true, true, titleHeader, titleIndex, generatedHeaderCount);
						} else {
							this.generateCascadedEmptyHierachyData(level+1, isTotalRow, true);
						}
					} else {
						HierachyData child= data.getChild(hierachyKey);
						if (child!=null) {
							this.generateCascadedHierachyData(child, level+1, isTotalRow, isTotalColumn, false, titleHeader, titleIndex, generatedHeaderCount);
						} else {
							this.generateCascadedEmptyHierachyData(level+1, isTotalRow, isTotalColumn);						
						}
					}
				}
			} else if(data.childs!=null) {
				for (HierachyData child : data.childs)
					this.generateCascadedHierachyData(child, level+1, isTotalRow, isTotalColumn, false, titleHeader, titleIndex, generatedHeaderCount);
			}
		} else {
			if (data.rows!=null && data.rows.size()>0) {
				for (Object[] row : data.rows)
					this.generateHtmlRow(row, isTotalRow, isTotalColumn);
			}
		}

		if (params.groupSeparationIndex>0 && level==params.groupSeparationIndex)
			this.closeTR();

		// Only the root writes its total row last, labelled Total; deeper groups place theirs
		// first, as above.
		if (level<=0 && (params.groupSeparationIndex<=0 || level<params.groupSeparationIndex) && data.totalData!=null) {
			data.totalData.hierachyKey= action.getString(params.dic, "Total");
			this.openTR(isTotalRow, data);
			this.generateCascadedHierachyData(data.totalData, level+1, true, isTotalColumn, true, titleHeader, titleIndex, generatedHeaderCount);
			this.closeTR();
		}

	}

	/**
	 * Writes blank cells for a column-group branch with no data. It walks the rest of the header
	 * structure so the number and order of cells match the header. At the last level, each leaf
	 * writes one blank cell per total or data column, with _total appended to the class for total
	 * columns.
	 */
	protected void generateMergedEmptyHierachyData(int level, boolean isTotalRow, boolean isTotalColumn) throws Exception {
		if (level<params.groupColumnIndexes.size()) {
			// This is reached only from column-group levels, so level is at least the positive
			// separation index and the slot index is never negative.
			int headerIndex= level-params.groupSeparationIndex;
			for (Iterator<Map.Entry<Object, Map>> iterator= columnHeaderStructurePath[headerIndex].entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Object, Map> entry= iterator.next();
				Object hierachyKey= entry.getKey();

				// Create path info for group columns
				if (headerIndex+1<columnHeaderStructurePath.length)
					columnHeaderStructurePath[headerIndex+1]= entry.getValue();

				if (GroupingAnalyzer.TOTAL_SIGN==hierachyKey) {
					this.generateMergedEmptyHierachyData(level+1, true, isTotalColumn);
				} else {
					this.generateMergedEmptyHierachyData(level+1, isTotalRow, isTotalColumn);
				}
			}
		} else {
			if (isTotalColumn) {
				for (int columnIndex : totalColumnIndexes) {
					String cssClass= params.cssClasses.get(columnIndex) + "_total";
					params.output.write("<td class=\"" + cssClass + "\"></td>");
				}
			} else {
				for (int columnIndex : dataColumnIndexes) {
					String cssClass= params.cssClasses.get(columnIndex);
					params.output.write("<td class=\"" + cssClass + "\"></td>");
				}
			}
		}
	}

	/**
	 * Follows the same walk and produces the same blank cells as the merged variant, for the
	 * cascaded layout.
	 */
	protected void generateCascadedEmptyHierachyData(int level, boolean isTotalRow, boolean isTotalColumn) throws Exception {
		if (level<params.groupColumnIndexes.size()) {
			int headerIndex= level-params.groupSeparationIndex;
			for (Iterator<Map.Entry<Object, Map>> iterator= columnHeaderStructurePath[headerIndex].entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<Object, Map> entry= iterator.next();
				Object hierachyKey= entry.getKey();

				// Create path info for group columns
				if (headerIndex+1<columnHeaderStructurePath.length)
					columnHeaderStructurePath[headerIndex+1]= entry.getValue();

				if (GroupingAnalyzer.TOTAL_SIGN==hierachyKey) {
					this.generateCascadedEmptyHierachyData(level+1, true, isTotalColumn);
				} else {
					this.generateCascadedEmptyHierachyData(level+1, isTotalRow, isTotalColumn);
				}
			}
		} else {
			if (isTotalColumn) {
				for (int columnIndex : totalColumnIndexes) {
					String cssClass= params.cssClasses.get(columnIndex) + "_total";
					params.output.write("<td class=\"" + cssClass + "\"></td>");
				}
			} else {
				for (int columnIndex : dataColumnIndexes) {
					String cssClass= params.cssClasses.get(columnIndex);
					params.output.write("<td class=\"" + cssClass + "\"></td>");
				}
			}
		}		
	}

	/**
	 * Writes the cells of one detail row, using the total columns when the row lies under a total
	 * branch. openTR reuses a row already open, so the cells follow any group header cells written
	 * before them.
	 */
	protected void generateHtmlRow(Object[] row, boolean isTotalRow, boolean isTotalColumn) throws Exception {
		this.openTR(isTotalRow, row);

		if (isTotalColumn) {
			for (int columnIndex : totalColumnIndexes)
				this.generateHtmlCol(row, columnIndex, isTotalRow, isTotalColumn);
		} else {
			for (int columnIndex : dataColumnIndexes)
				this.generateHtmlCol(row, columnIndex, isTotalRow, isTotalColumn);
		}

		// With column grouping the row is closed by the hierarchy walk
		if (params.groupSeparationIndex<=0)
			this.closeTR();
	}

	/**
	 * Shared by openTR and closeTR so nested calls write into a single tr. openTR does nothing
	 * while a row is open, and closeTR does nothing while none is.
	 */
	private boolean isTROpened= false;

	private void openTR(boolean isTotalRow, Object data) throws IOException {
		if (isTROpened) return;

		isTROpened= true;
		if (isTotalRow)
			params.output.write("\t\t<tr class=\"group\">");
		else
			params.output.write("\t\t<tr class=\"" + StringEscapeUtil.escapeHtml(this.getRowStyle(rowIndex, data)) + "\">");
	}

	/**
	 * Takes the row's CSS class from column rowStyleFieldIndex. A plain row is read directly; a
	 * HierachyData node is descended through its first children until a node with rows is found.
	 * Returns an empty string when the index is negative, no row is found, or the value is null or
	 * empty.
	 */
	public String getRowStyle(int rowIndex, Object data) {
		String style= null;
		if (params.rowStyleFieldIndex>=0) {
			Object[] row= null;
			if (!(data instanceof Object[])) {
				HierachyData hierachyData= (HierachyData)data;
				while (hierachyData!=null) {
					if (hierachyData.rows!=null && hierachyData.rows.size()>0) {
						row= hierachyData.rows.get(0);
						break;
					} else if (hierachyData.childs!=null && hierachyData.childs.size()>0) {
						hierachyData= hierachyData.childs.get(0);
					} else
						break;
				}
			} else {
				row= (Object[])data;		
			}
			if (row!=null) {
				Object rowStyleFieldValue= row[params.rowStyleFieldIndex];
				if (rowStyleFieldValue!=null && !rowStyleFieldValue.equals("")) {
					style= String.valueOf(rowStyleFieldValue);
				}
			}
		} 
		return style==null?"":style;
	}

	private void closeTR() throws IOException {
		if (!isTROpened) return;

		params.output.write("</tr>\n");

		isTROpened= false;
		// rowIndex is advanced only when a row actually closes.
		rowIndex++;
	}

	/**
	 * Writes one data cell. The template handling matches writeHierachyHeader, except that
	 * $ValueN$ is always taken from this row.
	 */
	protected void generateHtmlCol(Object[] row, int columnIndex, boolean isTotalRow, boolean isTotalColumn) throws Exception {
		Object column= row[columnIndex];

		String cssClass= this.params.cssClasses.get(columnIndex);
		// Total rows and total columns share a "_total" suffix on the column's class ("total" for
		// a column without class).
		if (isTotalRow || isTotalColumn) cssClass= cssClass==null ? "total" : cssClass + "_total";
		// A bare td is written only for a non-total cell whose column has no class.
		if (cssClass==null || cssClass.isEmpty())
			params.output.write("<td>");
		else {
			params.output.write("<td class=\"");
			params.output.write(cssClass);
			params.output.write("\">");
		}

		Format format= params.formats.get(columnIndex);
		String formattedValue= this.formatValue(format, column, columnIndex);
		String htmlFormat= columnIndex>=params.htmlList.size()?"":params.htmlList.get(columnIndex);

		if (htmlFormat!=null && !htmlFormat.isEmpty()) {
			String html= htmlFormat;
			for (int i= 0; i<row.length; i++) {
				html= StringUtil.replaceAllIgnoreCase(html, "$Value" + i + "$", this.rowValueHtml(row, i));
			}
			html= StringUtil.replaceAllIgnoreCase(html,  "$Value$", formattedValue);
			params.output.write(html);
		} else {
			if (columnIndex<params.openHtmlList.size()) {
				String open= params.openHtmlList.get(columnIndex);
				for (int i= 0; i<row.length; i++) {
					open= StringUtil.replaceAllIgnoreCase(open, "$Value" + i + "$", this.rowValueHtml(row, i));
				}
				open= StringUtil.replaceAllIgnoreCase(open,  "$Value$", formattedValue);
				params.output.write(open);
			}

			this.writeColumn(formattedValue);

			if (columnIndex<params.closeHtmlList.size()) {
				String close= params.closeHtmlList.get(columnIndex);
				for (int i= 0; i<row.length; i++) {
					close= StringUtil.replaceAllIgnoreCase(close, "$Value" + i + "$", this.rowValueHtml(row, i));
				}
				close= StringUtil.replaceAllIgnoreCase(close,  "$Value$", formattedValue);
				params.output.write(close);
			}
		}

		params.output.write("</td>");
	}

	/**
	 * Returns the column's position among the group columns, or -1 if it is not one, using a
	 * linear scan.
	 */
	protected int getGroupIndex(int columnIndex) {
		int groupIndex= 0;
		for (int groupColumnIndex : params.groupColumnIndexes) {
			if (columnIndex==groupColumnIndex) {
				return groupIndex;
			}
			groupIndex++;
		}
		return -1;
	}

	/**
	 * Empty text writes nothing, leaving the cell content empty.
	 */
	private void writeColumn(String formattedValue) throws Exception {
		if (formattedValue==null || formattedValue.isEmpty()) return;
		params.output.write(formattedValue);
	}

	/**
	 * Gives a raw column value for template placeholders: null becomes an empty string, and the
	 * text is escaped unless the column is flagged false. Unlike formatValue, no mapping or format
	 * is applied.
	 */
	private String rowValueHtml(Object[] row, int index) {
		String value= StringUtil.nvl(row[index], "");
		if (index<params.escapeHtmlList.size() && !params.escapeHtmlList.get(index))
			return value;
		return StringEscapeUtil.escapeHtml(value);
	}

	/**
	 * Holds one map per column-group level: slot 0 is the root header map and slot k is the child
	 * map of the key currently walked at level k-1. Slots are rewritten as the walk advances.
	 * generate sets this only when the separation index is positive.
	 */
	protected Map[] columnHeaderStructurePath;
	/**
	 * Non-group, non-hidden columns for plain cells and for total cells, in column order.
	 */
	protected List<Integer> dataColumnIndexes;
	protected List<Integer> totalColumnIndexes;

	/**
	 * Value mapping tables by field index; null when there is no field list.
	 */
	protected Map[] columnMappedValue;

	/**
	 * Number of rows closed so far in this run.
	 */
	protected int rowIndex;

	/**
	 * The number of cells under a header: each leaf takes the total columns once a total branch is
	 * entered, else the data columns.
	 */
	private int getDataColumnHeaderColumnSpan(Map<Object, Map> map, boolean isTotalColumn) {
		if (map==null || map.isEmpty())
			return isTotalColumn ? totalColumnIndexes.size() : dataColumnIndexes.size();

		// For a key with children x and the total key, with 3 data columns and 2 total columns: x
		// counts 3, the total key counts 2, so the key spans 5.
		int span= 0;
		for (Map.Entry<Object, Map> entry : map.entrySet())
			span+= this.getDataColumnHeaderColumnSpan(entry.getValue(), isTotalColumn || entry.getKey()==GroupingAnalyzer.TOTAL_SIGN);
		return span;
	}

}
