/*
 * Tests the Dictionary parser and its store with JUnit 5. Each test reads text either from an
 * in-memory stream or from a file in a JUnit temporary folder, then checks nodes by dotted path.
 * The tests cover nested nodes, quoted and multi-line values, unbalanced input, a store and
 * read-back round trip, reading a changed file again while held nodes stay valid, and removing a
 * deep node.
 */
package com.tellelor.dictionary;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryTest {
    @TempDir
    Path dir;

    /**
     * Wraps the text in a UTF-8 stream so that a test can parse a dictionary without a file.
     */
    private static Dictionary read(String text) throws Exception {
        return new Dictionary(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsNestedNodesAndDottedPaths() throws Exception {
        // Dup is given twice; both nodes stay in the child name list and getString returns the
        // first, 1. Flag has no equals sign, so its node exists with a null value, while Empty =
        // gives an empty string.
        Dictionary d = read("# comment\nDataSource {\n  main = pool {\n    Url = jdbc:x:y?a=b\n  }\n}\nFlag\nEmpty =\nDup = 1\nDup = 2\n");
        assertEquals("pool", d.getChild("DataSource.main").getValue());
        assertEquals("jdbc:x:y?a=b", d.getString("DataSource.main.Url"));
        assertEquals("jdbc:x:y?a=b", d.getChildIgnoreCase("datasource.MAIN.url").getValue());
        // A missing path gives null from getString but an empty string from getStringIgnoreCase.
        assertNull(d.getString("DataSource.other"));
        assertEquals("", d.getStringIgnoreCase("DataSource.other"));
        assertNotNull(d.getChild("Flag"));
        assertNull(d.getChild("Flag").getValue());
        assertEquals("", d.getString("Empty"));
        assertEquals(2, d.getChildNameList().stream().filter("Dup"::equals).count());
        assertEquals("1", d.getString("Dup"));
        assertNull(d.getChild(""));
        assertEquals("DataSource.main.Url", d.getChild("DataSource.main.Url").getPath());
    }

    @Test
    void readsQuotedAndMultiLineValues() throws Exception {
        // The quoted value keeps its leading space, turns the escaped t into a tab and takes the
        // brace as text; <<END takes the lines up to END as the value, and the brace after it
        // opens the children of Sql.
        Dictionary d = read("Q = \" a\\tb {\"\nSql = <<END {\nselect *\n  from t\nEND\n  Child = c\n}\n");
        assertEquals(" a\tb {", d.getString("Q"));
        assertEquals("select *\n  from t", d.getString("Sql"));
        assertEquals("c", d.getString("Sql.Child"));
    }

    @Test
    void rejectsUnbalancedBraces() {
        // Each of these inputs throws: an opening brace without a closing one, a closing brace
        // without an opening one, and a multi-line value whose end marker never comes.
        assertThrows(Exception.class, () -> read("A {\nB = 1\n"));
        assertThrows(Exception.class, () -> read("}\n"));
        assertThrows(Exception.class, () -> read("A = <<END\nnever ended\n"));
    }

    @Test
    void storesAndReadsBackEveryNode() throws Exception {
        File file = dir.resolve("t.dic").toFile();
        Files.write(file.toPath(), "A = 1\n".getBytes());
        Dictionary d = new Dictionary(file);
        d.setString("A", "2");
        // The value holds a line equal to END and ends with a newline, so the round trip checks
        // that such a value is read back whole.
        d.setString("Multi", "line1\n\tline2\nEND\n");
        d.setString("Odd", " padded {");
        d.setString("Carriage", "a\r\nb");
        d.setString("Empty", "");
        d.setString("None", null);
        // Passing true creates the missing Parent and Child nodes; value is a field that this
        // test, in the same package, sets directly.
        DictionaryNode parent = d.getChild("Parent.Child", true);
        parent.value = "x";
        parent.setString("Leaf", "y");
        d.store();

        Dictionary back = new Dictionary(file);
        assertEquals("2", back.getString("A"));
        assertEquals("line1\n\tline2\nEND\n", back.getString("Multi"));
        assertEquals(" padded {", back.getString("Odd"));
        assertEquals("a\r\nb", back.getString("Carriage"));
        assertEquals("", back.getString("Empty"));
        // A null value survives the round trip: the node is there again, with a null value.
        assertNull(back.getString("None"));
        assertNotNull(back.getChild("None"));
        assertEquals("y", back.getString("Parent.Child.Leaf"));
        assertEquals("x", back.getString("Parent.Child"));
        // getTrace names the file that the node was read from, followed by a colon.
        assertTrue(back.getChild("Parent.Child.Leaf").getTrace().contains("t.dic:"));
    }

    @Test
    void readsTheFileAgainWhenItChangesKeepingHeldNodes() throws Exception {
        File file = dir.resolve("r.dic").toFile();
        Files.write(file.toPath(), "Parameter {\n  A = 1\n}\n".getBytes());
        Dictionary d = new Dictionary(file);
        DictionaryNode parameter = d.getChild("Parameter");
        Files.write(file.toPath(), "Parameter {\n  A = 2\n  B = 3\n}\nNew = x\n".getBytes());
        // Moves the modification time two seconds forward, so the file reads as changed even where
        // file times have coarse resolution.
        file.setLastModified(file.lastModified() + 2000);
        // Reading New makes the dictionary read the file again; the Parameter node held before is
        // the same object afterwards and now has A = 2 and the new B.
        assertEquals("x", d.getString("New"));
        assertSame(parameter, d.getChild("Parameter"));
        assertEquals("2", parameter.getString("A"));
        assertEquals("3", parameter.getString("B"));
        assertEquals(file.lastModified(), d.getLastFileTime());
    }

    @Test
    void removeChildFindsGrandchildren() throws Exception {
        Dictionary d = read("A {\n  B {\n    C = 1\n  }\n}\n");
        // C is a grandchild of the node it is removed from, so removeChild searches below the
        // direct children; A.B stays in place.
        d.removeChild(d.getChild("A.B.C"));
        // A null node is accepted without an exception.
        d.removeChild(null);
        assertNull(d.getChild("A.B.C"));
        assertNotNull(d.getChild("A.B"));
    }
}
