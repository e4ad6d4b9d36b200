package standin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import com.tellelor.sql.Database;

import org.hsqldb.server.Server;

/**
 * STAND-IN for the Oracle database server: an HSQLDB server in Oracle syntax mode on this
 * machine. A new database gets the stand-in's Oracle built-ins (standin/oracle.sql) and the
 * program's schema and seed rows (schema/schema.sql, schema/seed.sql).
 *
 * Usage: java standin.OracleStandIn [host] [port] [database file]
 * (defaults: localhost 9001 data/main; served as database "main").
 */
public class OracleStandIn {
    public static final String[] SCRIPTS = {"standin/oracle.sql", "schema/schema.sql", "schema/seed.sql"};

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9001;
        String path = args.length > 2 ? args[2] : "data/main";
        boolean created = !new File(path + ".script").exists();

        Server server = new Server();
        server.setAddress(host);
        server.setPort(port);
        server.setDatabaseName(0, "main");
        server.setDatabasePath(0, "file:" + path + ";sql.syntax_ora=true");
        server.setNoSystemExit(true);
        server.setSilent(true);
        server.setLogWriter(null);
        server.start();

        if (created) {
            try (Connection cn = DriverManager.getConnection("jdbc:hsqldb:hsql://" + host + ":" + port + "/main", "SA", "")) {
                createDatabase(cn);
            }
        }
        System.out.println("Oracle stand-in serves database 'main' at " + host + ":" + port + (created ? " (created)" : ""));
    }

    /**
     * Runs the built-ins, schema and seed scripts on an empty database.
     */
    public static void createDatabase(Connection cn) throws Exception {
        for (String script : SCRIPTS) {
            try (InputStream in = OracleStandIn.class.getClassLoader().getResourceAsStream(script)) {
                if (in == null) {
                    continue;
                }
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    Database.executeScript(cn, reader, true);
                }
            }
        }
    }
}
