package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the Oracle JDBC driver, not a real one: it hands everything to HSQLDB (run with
 * sql.syntax_ora=true) and makes up for the few places where HSQLDB answers differently from
 * Oracle:
 * <ul>
 * <li>Statement.executeUpdate runs a CALL (HSQLDB refuses it: the call makes no row count);</li>
 * <li>"{ call P }" without parentheses becomes "{ call P() }";</li>
 * <li>an empty string bound to a statement is stored as NULL;</li>
 * <li>integer division gives a fraction ("10/86400", "?/86400" are fractions of a day), and a
 * number bound to "current_timestamp-?" or "sysdate-?" counts days.</li>
 * </ul>
 * URL: jdbc:oracle-standin:&lt;any HSQLDB url after "jdbc:hsqldb:"&gt;.
 */
public class OracleStandInDriver implements Driver {
    public static final String PREFIX = "jdbc:oracle-standin:";

    private static final Pattern CALL_WITHOUT_ARGS = Pattern.compile("(?is)^\\s*\\{\\s*call\\s+([\\w.$]+)\\s*\\}\\s*$");
    private static final Pattern DIVISION = Pattern.compile("(\\?|(?<![\\w.])\\d+)(\\s*/\\s*\\d)");
    private static final Pattern DATE_MINUS_PARAMETER = Pattern.compile("(?i)\\b(current_timestamp|sysdate|current_date)(\\s*-\\s*)\\?");

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = new org.hsqldb.jdbc.JDBCDriver().connect("jdbc:hsqldb:" + url.substring(PREFIX.length()), info);
        return (Connection) wrap(connection, Connection.class);
    }

    /**
     * The SQL with Oracle's meaning spelled out for HSQLDB; quoted text is left alone.
     */
    public static String translate(String sql) {
        if (sql == null) {
            return null;
        }
        Matcher call = CALL_WITHOUT_ARGS.matcher(sql);
        if (call.matches()) {
            return "{ call " + call.group(1) + "() }";
        }
        StringBuilder result = new StringBuilder();
        String[] parts = sql.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i % 2 == 0) {
                part = DATE_MINUS_PARAMETER.matcher(part).replaceAll("$1$2CAST(? AS DECIMAL(38,10))");
                part = DIVISION.matcher(part).replaceAll("CAST($1 AS DECIMAL(38,10))$2");
            }
            result.append(i > 0 ? "'" : "").append(part);
        }
        return result.toString();
    }

    private static Object wrap(Object target, Class<?> type) {
        InvocationHandler handler = (proxy, method, args) -> invoke(target, method, args);
        return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (args != null && args.length > 0 && args[0] instanceof String
                && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
            args[0] = translate((String) args[0]);
            if (target instanceof Statement && name.equals("executeUpdate") && ((String) args[0]).trim().matches("(?is)(\\{\\s*)?call\\b.*")) {
                ((Statement) target).execute((String) args[0]);
                return 0;
            }
        }
        if ((name.equals("setString") || name.equals("setObject")) && args.length == 2 && "".equals(args[1])) {
            ((PreparedStatement) target).setNull((Integer) args[0], java.sql.Types.VARCHAR);
            return null;
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
        if (result instanceof CallableStatement) {
            return wrap(result, CallableStatement.class);
        } else if (result instanceof PreparedStatement) {
            return wrap(result, PreparedStatement.class);
        } else if (result instanceof Statement) {
            return wrap(result, Statement.class);
        }
        return result;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
