// Stand-in for the IBM DB2 server that runs the stored procedure ProcessThresholdResultset; not DB2 itself.
// It plays DB2's part in a CALL over an embedded Apache Derby connection, and does only what Derby's SQL lacks.
package db2stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import nl.cyrofen.storedproc.ProcessThresholdResultset;

public class Db2Host implements Driver {
    private static final ThreadLocal<Connection> caller = new ThreadLocal<>();
    private static int databases = 0;

    static {
        try {
            DriverManager.registerDriver(new Db2Host());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Calls the procedure as DB2 does: jdbc:default:connection answers with the caller's connection
    public static void call(Connection conn, String query, int windowSizeSeconds, String schema) throws Exception {
        caller.set(conn);
        try {
            ProcessThresholdResultset.processThresholdResultset(query, windowSizeSeconds, schema);
        } finally {
            caller.remove();
        }
    }

    // Opens a new in-memory Derby database and runs the given SQL scripts on it
    public static Connection open(String... scripts) throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:db" + (++databases) + ";create=true");
        for (String script : scripts) {
            String sql = new String(Files.readAllBytes(Paths.get(script)), "UTF-8").replaceAll("(?m)^\\s*--.*$", "");
            try (Statement stmt = conn.createStatement()) {
                for (String statement : sql.split(";")) {
                    if (!statement.trim().isEmpty())
                        stmt.execute(statement);
                }
            }
        }
        return conn;
    }

    // Each row of a query as one line, its values split by ", "
    public static List<String> rows(Connection conn, String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String[] values = new String[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < values.length; i++)
                    values[i] = rs.getString(i + 1);
                rows.add(String.join(", ", values));
            }
        }
        return rows;
    }

    // Example host: scripts..., query, windowSizeSeconds, schema; prints the windows
    public static void main(String[] args) throws Exception {
        int n = args.length;
        Connection conn = open(Arrays.copyOf(args, n - 3));
        call(conn, args[n - 3], Integer.parseInt(args[n - 2]), args[n - 1]);
        for (String row : rows(conn, "SELECT * FROM SESSION." + args[n - 1].trim() + "_TMPTHRESHOLD_WINDOWS"))
            System.out.println(row);
    }

    // DB2's SQL that Derby lacks: SET CURRENT QUERY OPTIMIZATION is done, x + n DAYS is TIMESTAMPADD
    private static Object db2(Object target, Class<?> type) {
        return Proxy.newProxyInstance(Db2Host.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                String sql = (String) args[0];
                if (method.getName().equals("execute") && sql.startsWith("SET CURRENT QUERY OPTIMIZATION "))
                    return false;
                args[0] = sql.replaceAll("(\\?|[\\w.]+) \\+ (\\d+) DAYS", "{fn TIMESTAMPADD(SQL_TSI_DAY, $2, $1)}");
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return method.getName().equals("createStatement") ? db2(result, Statement.class) : result;
        });
    }

    public Connection connect(String url, Properties info) {
        Connection conn = caller.get();
        return conn != null && acceptsURL(url) ? (Connection) db2(conn, Connection.class) : null;
    }

    public boolean acceptsURL(String url) {
        return "jdbc:default:connection".equals(url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() {
        return Logger.getLogger("db2stub");
    }
}
