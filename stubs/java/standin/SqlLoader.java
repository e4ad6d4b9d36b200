/*
 * Loads a delimited file into one table over JDBC, using only the control-file keywords matched by
 * the regexes below. The discard= option is read but never used, and no discard file is written,
 * unlike SQL*Loader.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for Oracle's SQL*Loader (sqlldr), a host program that is not here. It reads a control
 * file, loads the delimited rows of the data file into the table over JDBC, and writes a log with
 * SQL*Loader's count lines ("Total logical records read: N" …), bad rows to the bad file.
 *
 * Usage: java standin.SqlLoader userid=USER/PASSWORD@JDBC-URL control=FILE [log=FILE] [bad=FILE]
 * [discard=FILE] [data=FILE] [skip=N]
 *
 * Control file subset: OPTIONS (SKIP=n), INFILE 'file', INSERT | APPEND | REPLACE | TRUNCATE,
 * INTO TABLE name, FIELDS TERMINATED BY 'c' (or X'09'), OPTIONALLY ENCLOSED BY 'c', TRAILING
 * NULLCOLS, (column [DATE "mask"], …). Exit code 0 when every row loaded, 2 when some were
 * rejected, 1 when nothing could be loaded.
 */
public class SqlLoader {
    private static final Pattern COLUMN = Pattern.compile("(?i)\\s*(\\w+)(?:\\s+DATE\\s+[\"']([^\"']*)[\"'])?.*");

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                options.put(arg.substring(0, eq).toLowerCase(), arg.substring(eq + 1));
            }
        }
        String control = options.get("control");
        String log = options.getOrDefault("log", control + ".log");
        StringBuilder report = new StringBuilder("SQL*Loader stand-in\n\nControl File:   " + control + "\n");
        int exit;
        try {
            exit = load(options, report);
        } catch (Exception ex) {
            report.append("\nSQL*Loader-500: ").append(ex.getMessage()).append('\n');
            exit = 1;
        }
        Files.write(new File(log).toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("Load completed with exit code " + exit + ", see " + log);
        System.exit(exit);
    }

    private static int load(Map<String, String> options, StringBuilder report) throws Exception {
        String text = new String(Files.readAllBytes(new File(options.get("control")).toPath()), StandardCharsets.UTF_8);
        int paren = text.lastIndexOf('(');
        String head = text.substring(0, paren);
        String data = options.get("data");
        if (data == null) {
            data = find(head, "INFILE\\s+['\"]([^'\"]+)['\"]");
        }
        String table = find(head, "INTO\\s+TABLE\\s+([\\w.\"]+)");
        String separator = quoted(find(head, "TERMINATED\\s+BY\\s+(X?'[^']*'|\"[^\"]*\")"));
        String enclosure = quoted(find(head, "ENCLOSED\\s+BY\\s+(X?'[^']*'|\"[^\"]*\")"));
        String skipText = options.containsKey("skip") ? options.get("skip") : find(head, "SKIP\\s*=\\s*(\\d+)");
        int skip = skipText == null ? 0 : Integer.parseInt(skipText);
        boolean trailingNullColumns = head.matches("(?is).*TRAILING\\s+NULLCOLS.*");
        if (data == null || table == null || separator == null) {
            throw new Exception("control file needs INFILE (or data=), INTO TABLE and FIELDS TERMINATED BY");
        }

        List<String> columns = new ArrayList<>();
        List<String> masks = new ArrayList<>();
        for (String column : text.substring(paren + 1, text.lastIndexOf(')')).split(",")) {
            Matcher m = COLUMN.matcher(column);
            if (m.matches()) {
                columns.add(m.group(1));
                masks.add(m.group(2));
            }
        }
        StringBuilder sql = new StringBuilder("insert into " + table + " (" + String.join(",", columns) + ") values (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? "," : "").append(masks.get(i) == null ? "?" : "to_date(?, '" + masks.get(i) + "')");
        }
        sql.append(')');
        report.append("Data File:      ").append(data).append("\nTable ").append(table).append(":\n");

        String userid = options.get("userid");
        int at = userid.indexOf('@');
        String[] credentials = userid.substring(0, at).split("/", 2);
        Class.forName(OracleStandInDriver.class.getName());
        List<String> lines = Files.readAllLines(new File(data).toPath(), StandardCharsets.UTF_8);
        int read = 0;
        int rejected = 0;
        int loaded = 0;
        StringBuilder bad = new StringBuilder();
        try (Connection cn = DriverManager.getConnection(userid.substring(at + 1), credentials[0], credentials.length > 1 ? credentials[1] : "")) {
            // Both REPLACE and TRUNCATE are done as a DELETE, whereas SQL*Loader issues TRUNCATE
            // for the latter. In INSERT mode this stub also loads into a table that already has
            // rows, which SQL*Loader refuses with an error.
            if (head.matches("(?is).*\\b(REPLACE|TRUNCATE)\\b.*")) {
                cn.createStatement().executeUpdate("delete from " + table);
            }
            try (PreparedStatement insert = cn.prepareStatement(sql.toString())) {
                for (int lineIndex = skip; lineIndex < lines.size(); lineIndex++) {
                    String line = lines.get(lineIndex);
                    if (line.isEmpty()) {
                        continue;
                    }
                    read++;
                    List<String> fields = split(line, separator, enclosure);
                    while (trailingNullColumns && fields.size() < columns.size()) {
                        fields.add("");
                    }
                    try {
                        if (fields.size() != columns.size()) {
                            throw new SQLException("expected " + columns.size() + " fields, found " + fields.size());
                        }
                        for (int i = 0; i < fields.size(); i++) {
                            insert.setString(i + 1, fields.get(i).isEmpty() ? null : fields.get(i));
                        }
                        insert.executeUpdate();
                        loaded++;
                    } catch (SQLException ex) {
                        rejected++;
                        bad.append(line).append('\n');
                        report.append("Record ").append(lineIndex + 1).append(": Rejected - Error on table ").append(table).append(". ").append(ex.getMessage()).append('\n');
                    }
                }
            }
        }
        if (bad.length() > 0) {
            Files.write(new File(options.getOrDefault("bad", data + ".bad")).toPath(), bad.toString().getBytes(StandardCharsets.UTF_8));
        }
        // No WHEN clause is parsed, so the discarded count is always reported as 0, unlike
        // SQL*Loader, which counts records a WHEN clause leaves out.
        report.append("\n  ").append(loaded).append(" Rows successfully loaded.\n  ").append(rejected).append(" Rows not loaded due to data errors.\n\n")
                .append("Total logical records skipped:   ").append(skip).append('\n')
                .append("Total logical records read:      ").append(read).append('\n')
                .append("Total logical records rejected:  ").append(rejected).append('\n')
                .append("Total logical records discarded: 0\n");
        return loaded == 0 && read > 0 ? 1 : rejected > 0 ? 2 : 0;
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile("(?is)" + regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /**
     * 'c', "c" or X'hh' (hex).
     */
    private static String quoted(String token) {
        if (token == null) {
            return null;
        }
        if (token.toUpperCase().startsWith("X'")) {
            return String.valueOf((char) Integer.parseInt(token.substring(2, token.length() - 1), 16));
        }
        return token.substring(1, token.length() - 1);
    }

    private static List<String> split(String line, String separator, String enclosure) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean enclosed = false;
        for (int i = 0; i < line.length(); i++) {
            if (enclosure != null && !enclosure.isEmpty() && line.startsWith(enclosure, i)) {
                enclosed = !enclosed;
            } else if (!enclosed && line.startsWith(separator, i)) {
                fields.add(field.toString());
                field.setLength(0);
                i += separator.length() - 1;
            } else {
                field.append(line.charAt(i));
            }
        }
        fields.add(field.toString());
        return fields;
    }
}
