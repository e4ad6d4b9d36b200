/*
 * Tests the OLAP pivot page on its own data. @BeforeAll inserts orders 901 to 903 with status TEST
 * and four order lines, and page() adds status=TEST to every request, so the page shows only these
 * rows. An optional reportOptions JSON, URL-encoded, sets the break index, drill-down filters
 * under "dm" and the measure position. rows() flattens the table body into "|"-joined cell texts,
 * so whole result lists can be compared. Variant dictionaries are written under test/ from
 * example/olap.dic, and @AfterAll deletes every order and line whose order_id is above 900.
 */
package com.tellelor.wak;

import static org.junit.jupiter.api.Assertions.*;

import com.tellelor.TestSupport;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OlapTest {

    /**
     * Orders of their own status (the example's status condition keeps the others out): North
     * has A (Apple 1, Pear 2) and B (Apple 3), South has C (Pear 4).
     */
    @BeforeAll
    static void insertOrders() throws Exception {
        TestSupport.manager();
        TestSupport.execute("insert into orders (order_id, customer, region, ordered, status) values (901, 'A', 'North', sysdate, 'TEST')",
                "insert into orders (order_id, customer, region, ordered, status) values (902, 'B', 'North', sysdate, 'TEST')",
                "insert into orders (order_id, customer, region, ordered, status) values (903, 'C', 'South', sysdate, 'TEST')",
                "insert into order_line values (9901, 901, 'Apple', 1, 1)", "insert into order_line values (9902, 901, 'Pear', 2, 2)",
                "insert into order_line values (9903, 902, 'Apple', 3, 3)", "insert into order_line values (9904, 903, 'Pear', 4, 4)");
        Files.createDirectories(Paths.get("test"));
        // plain.dic swaps the breakIndex option for GROUPING SETS without the empty set, so the
        // result has per-region rollups but no grand-total row.
        Files.writeString(Paths.get("test/plain.dic"), new String(Files.readAllBytes(Paths.get("example/olap.dic")))
                .replace("ReportOptions = {\"breakIndex\": 1}", "GroupByStatement = GROUP BY GROUPING SETS ((o.region, l.product), (o.region))"));
        Files.copy(Paths.get("example/olapen.dic"), Paths.get("test/plainen.dic"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterAll
    static void deleteOrders() throws Exception {
        // The condition order_id > 900 covers exactly the three inserted orders and their four
        // lines.
        TestSupport.execute("delete from order_line where order_id > 900", "delete from orders where order_id > 900");
    }

    static String page(String path, String reportOptions) throws Exception {
        // Appends with & when the path already has a query string, otherwise with ?.
        return TestSupport.get(path + (path.contains("?") ? "&" : "?") + "status=TEST"
                + (reportOptions == null ? "" : "&reportOptions=" + URLEncoder.encode(reportOptions, "UTF-8")));
    }

    /**
     * The pivot's rows, each as its cells' texts joined by "|".
     */
    static List<String> rows(String page) {
        List<String> rows = new ArrayList<>();
        // The page must contain a tbody. Without it the test fails here and prints the page.
        int start = page.indexOf("<tbody>");
        assertTrue(start > 0, page);
        // The first piece of the split is the text before the first row, which is empty once its
        // tags are stripped, so it is skipped below.
        for (String tr : page.substring(start, page.indexOf("</tbody>")).split("<tr>")) {
            // Each closing cell tag becomes "|" and every other tag is removed, so empty cells
            // keep their place. For example "South||4" has no Apple value.
            String cells = tr.replaceAll("</t[dh]>", "|").replaceAll("<[^>]*>", "");
            if (!cells.isEmpty()) {
                // Cuts the "|" left by the row's last cell.
                rows.add(cells.substring(0, cells.length() - 1));
            }
        }
        return rows;
    }

    @Test
    void thePivotShowsRegionsByProductWithTheirTotals() throws Exception {
        String page = page("/example/olap.jsp", null);
        assertTrue(page.contains("<th colspan='1'>Apple</th><th colspan='1'>Pear</th><th class='total' rowspan='1'>All products</th>"), page);
        // North is Apple 1+3 = 4 and Pear 2, totalling 6. Amounts repeat those numbers with two
        // decimals because every line's amount equals its quantity.
        assertEquals(List.of("North|4|2|6|4.00|2.00|6.00", "South||4|4||4.00|4.00", "All regions|4|6|10|4.00|6.00|10.00"), rows(page));
        assertTrue(page.contains("class='olap-drilldown' olap-dm='0' olap-value='North'"), "a region drills down to its customers");
    }

    @Test
    void drillingIntoARegionFiltersItsCustomersAndAnEmptyFilterShowsAll() throws Exception {
        // Filtering Region to North at level 1 lists North's customers A and B. A filter whose
        // value is empty shows every customer, including C.
        assertEquals(List.of("A|1|2|3|1.00|2.00|3.00", "B|3||3|3.00||3.00", "All customers|4|2|6|4.00|2.00|6.00"),
                rows(page("/example/olap.jsp", "{\"breakIndex\":1,\"dm\":{\"Region\":{\"f\":[{\"v\":\"North\"}],\"l\":1}}}")));
        assertEquals(List.of("A|1|2|3|1.00|2.00|3.00", "B|3||3|3.00||3.00", "C||4|4||4.00|4.00", "All customers|4|6|10|4.00|6.00|10.00"),
                rows(page("/example/olap.jsp", "{\"breakIndex\":1,\"dm\":{\"Region\":{\"f\":[{\"v\":\"\"}],\"l\":1}}}")));
    }

    @Test
    void subtotalsNeedTwoValuesAndRollups() throws Exception {
        // Without a breakIndex, region and product are both row levels. A row after the first in
        // its group lacks the region cell, as in "Pear|2|2.00". South has only Pear, so it gets no
        // "All products" row.
        assertEquals(List.of("North|Apple|4|4.00", "Pear|2|2.00", "All products|6|6.00", "South|Pear|4|4.00", "All regions|Apple|4|4.00", "Pear|6|6.00",
                "All products|10|10.00"), rows(page("/example/olap.jsp", "{}")), "South has one product: no subtotal");
        assertEquals(List.of("South|Pear|4|4.00"), rows(page("/example/olap.jsp", "{\"dm\":{\"Region\":{\"f\":[{\"v\":\"South\"}]}}}")));
        // A region with no orders leaves the body empty, and rows() returns an empty list.
        assertEquals(List.of(), rows(page("/example/olap.jsp", "{\"breakIndex\":1,\"dm\":{\"Region\":{\"f\":[{\"v\":\"West\"}]}}}")), "no rows");
        // The GROUPING SETS variant has subtotals per region but no "All regions" block.
        assertEquals(List.of("North|Apple|4|4.00", "Pear|2|2.00", "All products|6|6.00", "South|Pear|4|4.00"), rows(page("/test/plain.jsp", "{}")),
                "grouping sets without the grand total");
    }

    @Test
    void measuresAtTheBottomSpanEachColumnValueOverTheValuesBelowIt() throws Exception {
        Files.writeString(Paths.get("test/bottom.dic"), Files.readString(Paths.get("example/olap.dic")).replace("\t\tPRODUCT = l.product\n", "\t\tSTATUS = o.status\n\t\tPRODUCT = l.product\n"));
        Files.copy(Paths.get("example/olapen.dic"), Paths.get("test/bottomen.dic"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String page = page("/test/bottom.jsp", "{\"breakIndex\":1,\"measurePosition\":\"bottom\"}");
        // With measures at the bottom, TEST spans 2 products plus their total, each with 2
        // measures: 3 × 2 = 6 columns.
        assertTrue(page.contains("<th colspan='6'>TEST</th>"), "two products and their total, two measures each: " + page);
    }

    @Test
    void theSourceExportHoldsTheRowsBehindTheFilters() throws Exception {
        // The source export applies the drill-down filters North then A, so it lists only customer
        // A's two source lines.
        String csv = page("/example/olap.jsp?output=csv", "{\"dm\":{\"Region\":{\"f\":[{\"v\":\"North\"},{\"v\":\"A\"}],\"l\":1}}}");
        assertEquals("Order\tCustomer\tRegion\tStatus\tProduct\tQuantity\tAmount\n901\tA\tNorth\tTEST\tApple\t1\t1\n901\tA\tNorth\tTEST\tPear\t2\t2\n", csv);
        // Without a filter: the header plus the four inserted lines, 5 lines in all.
        assertEquals(5, page("/example/olap.jsp?output=csv", null).split("\n").length, "no filter: the header and every line");
    }
}
