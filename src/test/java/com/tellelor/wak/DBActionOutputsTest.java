/*
 * Exercises the list, grouped, JSON, material, CSV, XLSX and chart outputs of the example pages
 * over HTTP, against the server that TestSupport.manager() prepares once for the class. The
 * helpers fetch raw response bytes, take the first worksheet's XML out of an XLSX archive and find
 * a cell by its reference, so spreadsheet assertions can read cells such as A1 directly. Two tests
 * write new dictionaries next to example/sales.dic, built from it by string replacement, and then
 * request the matching page. The last two tests skip HTTP and call GroupingAnalyzer and
 * DBAction.determineColumnTypes directly.
 */
package com.tellelor.wak;

import static com.tellelor.TestSupport.get;
import static org.junit.jupiter.api.Assertions.*;

import com.tellelor.TestSupport;
import com.tellelor.wak.analyzer.GroupingAnalyzer;
import com.tellelor.wak.model.HierachyData;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class DBActionOutputsTest {

    @BeforeAll
    static void start() throws Exception {
        // Must run before any request, because every test here talks to the server at
        // TestSupport.HTTP_PORT or opens a TestSupport connection.
        TestSupport.manager();
    }

    static byte[] download(String path) throws Exception {
        // Returns the body as bytes rather than text: the XLSX body is a zip archive, and the CSV
        // test decodes the bytes itself as UTF-8.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestSupport.HTTP_PORT + path)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    static Document sheet(byte[] xlsx) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            ZipEntry entry;
            // Entries are visited in archive order. On a ZipInputStream, readAllBytes reads only
            // the current entry, so the parser gets just the sheet1.xml data.
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("xl/worksheets/sheet1.xml")) {
                    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes()));
                }
            }
        }
        // Reached when the archive has no first worksheet, so the test fails here instead of
        // passing null to cell().
        throw new AssertionError("no sheet");
    }

    static String cell(Document sheet, String ref) {
        // Scans every c element in document order and returns the text of the first whose r
        // attribute equals ref, or null if none matches. A numeric cell's text is its value as
        // written, for example "37.0".
        NodeList cells = sheet.getElementsByTagName("c");
        for (int i = 0; i < cells.getLength(); i++) {
            org.w3c.dom.Element c = (org.w3c.dom.Element) cells.item(i);
            if (c.getAttribute("r").equals(ref)) {
                return c.getTextContent();
            }
        }
        return null;
    }

    @Test
    void theListShowsPagesInTheRequestedOrder() throws Exception {
        String first = get("/example/orders.jsp?excludeLayout");
        // split yields one more piece than there are index cells, so subtracting 1 gives the
        // number of rows shown: 10 on the first page of 12.
        assertEquals(10, first.split("<td class=\"index\">").length - 1);
        assertTrue(first.contains("<div class=\"paging\">1-10 / 12"), first);
        assertTrue(first.contains("<td>Alder Foods</td><td>North</td><td class=\"date\">05/01/2026</td>"), first);
        // startRowIndex is 1-based here: starting at row 11 leaves 12 - 10 = 2 rows, and the first
        // of them is numbered 11.
        String second = get("/example/orders.jsp?excludeLayout&startRowIndex=11");
        assertEquals(2, second.split("<td class=\"index\">").length - 1);
        assertTrue(second.contains("<td class=\"index\">11</td>"));
        String byCustomer = get("/example/orders.jsp?excludeLayout&orderField=CUSTOMER&orderType=desc");
        assertTrue(byCustomer.indexOf("Hazel Corner") < byCustomer.indexOf("Gum Tree Cafe"), byCustomer);
        // Once the list is sorted descending on CUSTOMER, that column's header link must offer the
        // ascending order.
        assertTrue(java.util.regex.Pattern.compile("<th><a href=\"[^\"]*orderField=CUSTOMER[^\"]*orderType=asc").matcher(byCustomer).find(),
                "the header now links to the other order");
        // HiddenFields may repeat. With both STATUS and LINES hidden, the expected row goes from
        // the date straight to the amount.
        String hidden = get("/example/orders.jsp?excludeLayout&HiddenFields=STATUS&HiddenFields=LINES");
        assertFalse(hidden.contains(">Status<") || hidden.contains(">CLOSED<"), hidden);
        assertTrue(hidden.contains("<td>North</td><td class=\"date\">05/01/2026</td><td class=\"float\">37</td>"), hidden);
    }

    @Test
    void theGroupedTableHasSubtotalsAndAGrandTotal() throws Exception {
        String table = get("/example/sales.jsp?excludeLayout");
        // The region header cell spans its product rows and its own Total row. The int_total and
        // float_total classes mark summed cells.
        assertTrue(table.contains("<td class=\"header\" rowspan=4>North</td><td class=\"header\">Apple</td><td class=\"int\">23</td><td class=\"float\">57.5</td>"), table);
        assertTrue(table.contains("<tr class=\"group\"><td class=\"header\">Total</td><td class=\"int_total\">45</td><td class=\"float_total\">125</td></tr>"), table);
        // The grand-total block has the same shape: a Total header spanning per-product totals
        // taken over all regions.
        assertTrue(table.contains("<td class=\"header\" rowspan=4>Total</td><td class=\"header\">Apple</td><td class=\"int_total\">46</td>"), table);
        assertTrue(table.contains("<td class=\"header\">Total</td><td class=\"int_total\">94</td><td class=\"float_total\">268.5</td>"), table);
    }

    @Test
    void jsonRowsAndTableMaterialServeAnAjaxTable() throws Exception {
        // draw is echoed back, recordsTotal and recordsFiltered both count the South orders, and
        // data begins at the row chosen by startRowIndex.
        String json = get("/example/orders.jsp?output=json&region=South&startRowIndex=2&draw=3");
        assertTrue(json.startsWith("{\"draw\":3,\"recordsTotal\":6,\"recordsFiltered\":6,\"startRowIndex\":2,\"data\":[{\"ORDER_ID\":4,\"CUSTOMER\":\"Dogwood Deli\""), json);
        // In JSON, dates carry a time part and amounts are written as doubles (30.0).
        assertTrue(json.contains("\"ORDERED\":\"14/02/2026 00:00:00\",\"STATUS\":\"CLOSED\",\"LINES\":1,\"AMOUNT\":30.0}"), json);
        String material = get("/example/orders.jsp?output=material");
        assertTrue(material.contains("{\"data\":\"CUSTOMER\",\"title\":\"Customer\""), material);
        assertTrue(material.contains("\"keyField\":\"ORDER_ID\",\"nameField\":\"CUSTOMER\""), material);
        // ORDER_ID appears twice in HiddenFields. Hiding it twice must not change the result, so
        // CUSTOMER is still named as nameField.
        material = get("/example/orders.jsp?output=material&HiddenFields=REGION&HiddenFields=ORDER_ID&HiddenFields=ORDER_ID");
        assertTrue(material.contains("\"nameField\":\"CUSTOMER\""), "a field hidden twice counts once: " + material);
    }

    @Test
    void csvExportWritesTheRowsWithTheirHeader() throws Exception {
        String csv = new String(download("/example/orders.jsp?output=csv&HiddenFields=STATUS"), StandardCharsets.UTF_8);
        // split drops trailing empty strings, so a final newline adds no line: 13 lines means the
        // header plus 12 orders.
        String[] lines = csv.split("\n");
        assertEquals(13, lines.length);
        // Fields are tab-separated even though the output is called csv. STATUS is missing because
        // of HiddenFields.
        assertEquals("Order\tCustomer\tRegion\tOrdered\tLines\tAmount", lines[0]);
        assertEquals("5\tElm Grocers\tNorth\t03/03/2026\t2\t25.5", lines[5]);
    }

    @Test
    void xlsxExportWritesFlatAndGroupedSheets() throws Exception {
        // The flat sheet puts the title in A1, the column header in row 3 and the first order in
        // row 4. G4 holds that order's amount as the text "37.0".
        Document flat = sheet(download("/example/orders.jsp?output=xlsx"));
        assertEquals("Orders", cell(flat, "A1"));
        assertEquals("Customer", cell(flat, "B3"));
        assertEquals("Alder Foods", cell(flat, "B4"));
        assertEquals("37.0", cell(flat, "G4"));
        assertEquals(14, flat.getElementsByTagName("row").getLength());

        Document grouped = sheet(download("/example/sales.jsp?output=xlsx"));
        assertEquals("North", cell(grouped, "A4"));
        assertEquals("Total", cell(grouped, "B7"));
        assertEquals("125.0", cell(grouped, "D7"));
        assertEquals("268.5", cell(grouped, "D15"));
        NodeList merges = grouped.getElementsByTagName("mergeCell");
        // The second mergeCell covers the North header in column A over rows 4 to 7, the four rows
        // that rowspan=4 spans in the HTML table.
        assertEquals("A4:A7", ((org.w3c.dom.Element) merges.item(1)).getAttribute("ref"));

        // A filter that matches no order still writes the column header row at row 3.
        Document empty = sheet(download("/example/orders.jsp?output=xlsx&region=Nowhere"));
        assertEquals("Order", cell(empty, "A3"));
    }

    @Test
    void aSelectedChartIsDrawnFromTheRows() throws Exception {
        // CHART_SELECTION names a chart from the dictionary. Its div id is that name followed by
        // 1.
        String one = get("/example/sales.jsp?excludeLayout&CHART_SELECTION=ByProduct");
        assertTrue(one.contains("<div class=\"chart\" id=\"chart_ByProduct1\"></div>"), one);
        // With one selected chart, a pie is drawn whose points carry the summed value and a label
        // with two decimals.
        assertTrue(one.contains("chart:{type:'pie'},series:[{name:\"\",data:[{name:\"Apple\",y:115.0,label:\"115.00\"}"), one);
        assertTrue(one.contains("$.getScript('/js/chart.js',generateChart)"), one);
        // With two selections, the second chart's series are named after the regions.
        String two = get("/example/sales.jsp?excludeLayout&CHART_SELECTION=ByProduct&CHART_SELECTION=ByRegion");
        assertTrue(two.contains("series:[{name:\"North\",data:[{y:57.5,"), two);
        // The chart script is served by the same server, under /js.
        assertTrue(get("/js/chart.js").contains("Highcharts JS"));
    }

    @Test
    void groupedHeadersNameTheGroupFieldsWhereverTheyStand() throws Exception {
        // Moves QUANTITY in front of the grouping fields and adds LAST, so the group fields no
        // longer lead the select list. The replacement only takes effect if sales.dic holds
        // exactly this tab-indented text.
        String sales = Files.readString(Paths.get("example/sales.dic")).replace("\t\tREGION = o.region\n\t\tPRODUCT = l.product\n\t\tQUANTITY = sum(l.quantity)\n",
                "\t\tQUANTITY = sum(l.quantity)\n\t\tREGION = o.region\n\t\tPRODUCT = l.product\n\t\tLAST = max(o.customer)\n");
        // Same source with Cascade style. The pivot variant also sets SeparateDimensionAt =
        // PRODUCT.
        Files.writeString(Paths.get("example/cascade.dic"), sales.replace("Style = Merged", "Style = Cascade"));
        Files.writeString(Paths.get("example/pivot.dic"), sales.replace("Style = Merged", "Style = Cascade\n\t\tSeparateDimensionAt = PRODUCT"));
        // Files.copy without REPLACE_EXISTING throws if the target already exists, so these two
        // files must be absent when the test starts.
        Files.copy(Paths.get("example/salesen.dic"), Paths.get("example/cascadeen.dic"));
        Files.copy(Paths.get("example/salesen.dic"), Paths.get("example/pivoten.dic"));
        String cascade = get("/example/cascade.jsp?excludeLayout");
        // In cascade style, the names of both group fields are stacked in one header cell spanning
        // the two group columns.
        assertTrue(cascade.contains("<th colspan=2>Region<br />Product</th>"), cascade);
        assertTrue(cascade.contains("<td class=\"total\"></td>"), "a total cell of a column without class");
        // In the pivot, the Region header spans two header rows because PRODUCT becomes a column
        // dimension.
        assertTrue(get("/example/pivot.jsp?excludeLayout").contains("<th rowspan=2 colspan=1>Region</th>"));
    }

    @Test
    void columnHeadersSpanTheColumnsOfTheirDataAndTotals() throws Exception {
        // Builds columns.dic: STATUS becomes a middle grouping level and the column split starts
        // at it, QUANTITY is left out of total columns, and GROUP BY gains o.status to match.
        String sales = Files.readString(Paths.get("example/sales.dic")).replace("\t\tREGION = o.region\n", "\t\tREGION = o.region\n\t\tSTATUS = o.status\n")
                .replace("QUANTITY = sum(l.quantity)\n", "QUANTITY = sum(l.quantity) {\n\t\t\tHideInTotalColumn = true\n\t\t}\n")
                .replace("Grouping = REGION,PRODUCT {\n\t\tStyle = Merged", "Grouping = REGION,STATUS,PRODUCT {\n\t\tStyle = Cascade\n\t\tSeparateDimensionAt = STATUS")
                .replace("GROUP BY o.region, l.product", "GROUP BY o.region, o.status, l.product");
        Files.writeString(Paths.get("example/columns.dic"), sales);
        Files.copy(Paths.get("example/salesen.dic"), Paths.get("example/columnsen.dic"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String page = get("/example/columns.jsp?excludeLayout");
        // A status header spans 3 products times 2 measures plus 1 total column, so 3×2+1 = 7.
        // Total spans 4 because its QUANTITY column is hidden.
        assertTrue(page.contains("<th colspan=7>CLOSED</th>") && page.contains("<th colspan=4>Total</th>"), "three products of two columns and a total of one: " + page);
        Document sheet = sheet(download("/example/columns.jsp?output=xlsx"));
        List<String> merges = new java.util.ArrayList<>();
        for (int i = 0; i < sheet.getElementsByTagName("mergeCell").getLength(); i++) {
            merges.add(((org.w3c.dom.Element) sheet.getElementsByTagName("mergeCell").item(i)).getAttribute("ref"));
        }
        // The XLSX merges repeat those spans on row 3: B..H and I..O are 7 columns each, and P..S
        // is 4.
        assertTrue(merges.containsAll(List.of("B3:H3", "I3:O3", "P3:S3")), merges.toString());
    }

    @Test
    void groupingAddsUpNumbersPerGroupAndLevel() throws Exception {
        // begin, analyze for each row, then end must come in that order before getAnalyzedData is
        // read. Columns 0 and 1 are the group levels.
        GroupingAnalyzer analyzer = new GroupingAnalyzer();
        analyzer.setGroupColumnIndexes(Arrays.asList(0, 1));
        analyzer.setColumnCount(4);
        analyzer.begin();
        // The second row holds the text "x" in column 3, which stops that column from being summed
        // in N's subtotal.
        for (Object[] row : List.of(new Object[]{"N", "a", 1L, 1.5}, new Object[]{"N", "b", 2L, "x"}, new Object[]{"S", "a", 4L, 2.5})) {
            analyzer.analyze(row);
        }
        analyzer.end();
        HierachyData root = (HierachyData) analyzer.getAnalyzedData();
        assertEquals(2, root.childs.size());
        HierachyData north = root.getChild("N");
        assertEquals(3, north.totalRowCount, "two rows and the subtotal");
        // N's subtotal: column 2 is 1+2 = 3, and column 3 is null because one of its values is
        // text.
        assertArrayEquals(new Object[]{"N", "a", 3L, null}, north.totalData.rows.get(0), "a column with text is not added up");
        assertEquals(2, root.getChild("S").totalRowCount);
        // root.totalData is the grand-total block and its own totalData its overall row: 1+2+4 =
        // 7.
        assertEquals(7L, root.totalData.totalData.rows.get(0)[2]);
        // Grand total for product a in column 3: 1.5 + 2.5 = 4.0.
        assertEquals(4.0, root.totalData.getChild("a").rows.get(0)[3]);
        // N has 2 rows plus its subtotal (3), S has 1 row plus its subtotal (2), and the
        // grand-total block has products a and b plus its own total (3).
        assertEquals(3 + 2 + 3, root.totalRowCount, "each region with its total, and the grand total per product with its own");

        // With pruning on, a group with a single child gets no total. Separation index 1 turns the
        // second grouping level into columns.
        GroupingAnalyzer pruned = new GroupingAnalyzer();
        pruned.setGroupColumnIndexes(Arrays.asList(0, 1));
        pruned.setRemoveUnnecessaryTotalData(true);
        pruned.setGroupSeparationIndex(1);
        pruned.begin();
        pruned.analyze(new Object[]{"N", "a", 1L});
        pruned.analyze(new Object[]{"S", "a", 2L});
        pruned.analyze(new Object[]{"S", "b", 3L});
        pruned.end();
        HierachyData data = (HierachyData) pruned.getAnalyzedData();
        assertNull(data.getChild("N").totalData, "a group of one child has no total");
        // S has two products, so it keeps a total: 2 + 3 = 5.
        assertEquals(5L, data.getChild("S").totalData.rows.get(0)[2]);
        // From the separation level on, children become columns, so S takes one table row.
        assertEquals(1, data.getChild("S").totalRowCount, "from the separation on, a group is one table row");
        Map<Object, Map> header = pruned.getColumnHeaderStructure();
        // The column header keys keep first-seen order, a then b, followed by the TOTAL_SIGN key
        // for the total column.
        assertEquals(Arrays.asList("a", "b", GroupingAnalyzer.TOTAL_SIGN), List.copyOf(header.keySet()));
    }

    @Test
    void columnTypesFollowTheTypeConversionPatterns() throws Exception {
        try (Connection cn = TestSupport.connection();
                ResultSet rs = cn.createStatement().executeQuery("select order_id, customer, ordered, amount, (select count(*) from orders) from order_line l join orders o on o.order_id = l.order_id")) {
            new DBAction();
            assertEquals(Arrays.asList(DBAction.TYPE_INTEGER, DBAction.TYPE_STRING, DBAction.TYPE_DATE, DBAction.TYPE_FLOAT, DBAction.TYPE_INTEGER),
                    DBAction.determineColumnTypes(rs, 5));
        }
    }
}
