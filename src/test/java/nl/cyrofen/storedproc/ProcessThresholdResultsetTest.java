package nl.cyrofen.storedproc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import db2stub.Db2Host;

// Runs the procedure through the DB2 stand-in on Derby, with the table script and the example data
class ProcessThresholdResultsetTest {
    private Connection conn;

    @BeforeEach
    void open() throws Exception {
        conn = Db2Host.open("src/main/sql/tables.sql", "stubs/example.sql");
    }

    private static Object[] row(Object... values) {
        return values;
    }

    // Replaces the example events with rows of (C02, C04, C05, C06, C19), numbered in C01, and clears the windows
    private void events(Object[]... rows) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("DELETE FROM STATS.EVENTS");
            stmt.executeUpdate("DELETE FROM SESSION.STATS_TMPTHRESHOLD_WINDOWS");
        }
        try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO STATS.EVENTS (C01, C02, C04, C05, C06, C19) VALUES (?, ?, ?, ?, ?, ?)")) {
            for (int i = 0; i < rows.length; i++) {
                stmt.setInt(1, i + 1);
                stmt.setTimestamp(2, Timestamp.valueOf((String) rows[i][0]));
                for (int j = 1; j < 5; j++)
                    stmt.setObject(j + 2, rows[i][j]);
                stmt.executeUpdate();
            }
        }
    }

    // Calls the procedure over the events and returns the windows as C01, C02, C04, C19, C40
    private List<String> call(int windowSizeSeconds) throws Exception {
        Db2Host.call(conn, "SELECT * FROM STATS.EVENTS ORDER BY C02", windowSizeSeconds, " STATS ");
        return Db2Host.rows(conn, "SELECT C01, C02, C04, C19, C40 FROM SESSION.STATS_TMPTHRESHOLD_WINDOWS ORDER BY C01");
    }

    @Test
    void foldsRowsIntoWindows() throws Exception {
        assertEquals(List.of(
                "1, 2026-03-02 08:00:00.0, 5, north, 2",
                "3, 2026-03-02 08:45:00.0, 1, south, 2",
                "4, 2026-03-02 10:00:00.0, 9, south, 2"), call(3600));
        // Each window takes the time zone of its own period
        events(row("2026-03-02 08:00:00", 1, 1, 0, "a"), row("2026-03-02 08:10:00", 2, 2, 0, "a"));
        assertEquals(List.of("1, 2026-03-02 08:00:00.0, 1, a, 1", "2, 2026-03-02 08:10:00.0, 2, a, 2"), call(3600));
    }

    @Test
    void foldsWindowsOfThirtyDays() throws Exception {
        events(row("2026-03-01 00:00:00", 1, 1, 0, "a"), row("2026-03-05 00:00:00", 2, 1, 0, "a"),
                row("2026-03-20 00:00:00", 4, 1, 0, "a"));
        assertEquals(List.of("1, 2026-03-01 00:00:00.0, 7, a, 1"), call(30 * 24 * 3600));
    }

    @Test
    void findsTimezoneByPeriodGroupTimestampOrFallback() throws Exception {
        // Period group 20 holds period 2, time zone 2
        events(row("2026-03-02 08:00:00", 1, 0, 20, "a"));
        assertEquals(List.of("1, 2026-03-02 08:00:00.0, 1, a, 2"), call(3600));
        // Period 1, time zone 1, is in force from 2026-01-01 until period 2 starts
        events(row("2026-03-02 08:00:00", 1, 0, 0, "a"));
        assertEquals(List.of("1, 2026-03-02 08:00:00.0, 1, a, 1"), call(3600));
        // The last period, 2, is in force for one day
        events(row("2026-06-01 12:00:00", 1, 0, 0, "a"));
        assertEquals(List.of("1, 2026-06-01 12:00:00.0, 1, a, 2"), call(3600));
        // No period 9: the period of SEVENT_MINDIM, 3, gives time zone 3
        events(row("2026-03-02 08:00:00", 1, 9, 0, "a"));
        assertEquals(List.of("1, 2026-03-02 08:00:00.0, 1, a, 3"), call(3600));
    }

    @Test
    void foldsNullStringsAsEmpty() throws Exception {
        events(row("2026-03-02 08:00:00", 1, 1, 0, null), row("2026-03-02 08:10:00", 2, 1, 0, null));
        assertEquals(List.of("1, 2026-03-02 08:00:00.0, 3, , 1"), call(3600));
    }

    @Test
    void insertsNothingWithoutRows() throws Exception {
        events();
        assertEquals(List.of(), call(3600));
    }
}
