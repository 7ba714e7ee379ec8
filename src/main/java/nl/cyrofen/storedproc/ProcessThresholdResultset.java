/*
 * Runs a caller-supplied query on the stored procedure's own connection and collapses runs of
 * adjacent result rows into groups. Rows join a group when they fall inside a time window that
 * starts at the group's first row and match it on most columns; column 4 is summed over the group.
 * The public entry point sets the query optimization level, prepares the insert and runs the
 * query, then hands the open result set to the private overload, which writes one row per group
 * into a SESSION temp table. Column 40 of each written row is a timezone index looked up through
 * the getTimezoneIx overloads. Only neighbouring rows can merge, so the query's ordering decides
 * which rows can share a group.
 */
package nl.cyrofen.storedproc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class ProcessThresholdResultset {
    /**
     * Used as the starting value of the string columns and as the replacement for SQL NULL
     * strings, so the equals comparisons in the grouping test never run on null.
     */
    private static final String emptyString = "";

    /**
     * The query must return at least 40 columns in the order and types read in the loop below. The
     * trimmed schema names both the temp table prefix and the schema holding speriod,
     * speriodmember and sevent_mindim.
     */
    public static void processThresholdResultset(String query, int windowSizeSeconds, String schema) throws SQLException, Exception {
        schema = schema.trim();
        // The default connection is the caller's connection inside the stored procedure; it is
        // used here but never closed.
        Connection conn = DriverManager.getConnection("jdbc:default:connection");
        Statement stmtQuery = null;
        PreparedStatement stmtInsert = null;

        try {
            // Lower optimization level and prepare insert into window results table
            setQueryOptimizationLevel(conn, 2);
            // The insert is prepared before the query runs, so a missing temp table fails before
            // any rows are read.
            stmtInsert = getInsertStatement(conn, schema);

            // Execute query
            stmtQuery = conn.createStatement();
            // The result set is not closed on its own; per JDBC it is closed when stmtQuery is
            // closed in the finally block.
            ResultSet rs = stmtQuery.executeQuery(query);

            // Create window results; window end is period timestamp + window size in seconds
            processThresholdResultset(rs, stmtInsert, windowSizeSeconds, conn, schema);

        } finally {
            // Level 5 is set unconditionally here, on success and on exception, before either
            // statement is closed.
            setQueryOptimizationLevel(conn, 5);
            if (stmtQuery != null)
                stmtQuery.close();
            if (stmtInsert != null)
                stmtInsert.close();
        }
    }

    /**
     * The level is joined straight into the SQL text; the callers only pass the constants 2 and 5.
     */
    private static void setQueryOptimizationLevel(Connection conn, int level) throws SQLException {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.execute("SET CURRENT QUERY OPTIMIZATION " + level);
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Forty placeholders, one per bound parameter in the writer; the SESSION qualifier together
     * with the schema prefix names a temp table that must already exist for the session.
     */
    private static PreparedStatement getInsertStatement(Connection conn, String schema) throws SQLException {
        return conn.prepareStatement("INSERT INTO SESSION." + schema + "_TMPTHRESHOLD_WINDOWS "
            + "VALUES("
            + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
            + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
            + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
            + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
            + ")");
    }

    /**
     * A group opens on the first row and sets its window end to that row's column 2 plus
     * windowSizeSeconds. A later row joins only if its column 2 is at or before that end and
     * columns 5 to 39 all equal the group's. Columns 1 to 3 of the group stay those of its first
     * row. Example with 300 seconds and a first row at 10:00:00: the end is 10:05:00, a matching
     * row at 10:05:00 joins, one at 10:05:01 starts a new group. The end does not move when rows
     * join.
     */
    private static void processThresholdResultset(ResultSet rs, PreparedStatement stmtInsert, int windowSizeSeconds, Connection conn, String schema)
            throws SQLException, Exception {
        // Read rows from result set and persist window results
        int prevCol01 = 0, col01 = 0;
        // The prev values only act as the open group's fields; the initial values are overwritten
        // by the first row before any comparison.
        Timestamp prevCol02 = new Timestamp(0), col02 = null;
        int prevCol03 = 0, col03 = 0;
        int prevCol04 = 0, col04 = 0;
        long prevCol05 = 0, col05 = 0;
        int prevCol06 = 0, col06 = 0;
        long prevCol07 = 0, col07 = 0;
        int prevCol08 = 0, col08 = 0;
        long prevCol09 = 0, col09 = 0;
        int prevCol10 = 0, col10 = 0;
        long prevCol11 = 0, col11 = 0;
        int prevCol12 = 0, col12 = 0;
        long prevCol13 = 0, col13 = 0;
        int prevCol14 = 0, col14 = 0;
        long prevCol15 = 0, col15 = 0;
        int prevCol16 = 0, col16 = 0;
        long prevCol17 = 0, col17 = 0;
        int prevCol18 = 0, col18 = 0;
        String prevCol19 = emptyString, col19 = null;
        String prevCol20 = emptyString, col20 = null;
        short prevCol21 = 0, col21 = 0;
        String prevCol22 = emptyString, col22 = null;
        int prevCol23 = 0, col23 = 0;
        String prevCol24 = emptyString, col24 = null;
        String prevCol25 = emptyString, col25 = null;
        String prevCol26 = emptyString, col26 = null;
        int prevCol27 = 0, col27 = 0;
        int prevCol28 = 0, col28 = 0;
        String prevCol29 = emptyString, col29 = null;
        String prevCol30 = emptyString, col30 = null;
        String prevCol31 = emptyString, col31 = null;
        int prevCol32 = 0, col32 = 0;
        long prevCol33 = 0, col33 = 0;
        long prevCol34 = 0, col34 = 0;
        long prevCol35 = 0, col35 = 0;
        long prevCol36 = 0, col36 = 0;
        long prevCol37 = 0, col37 = 0;
        long prevCol38 = 0, col38 = 0;
        long prevCol39 = 0, col39 = 0;
        int prevCol40 = 0, col40 = 0;

        // One mutable Timestamp reused for every group through setTime; it is never bound to the
        // insert, so overwriting it does not affect stored rows.
        Timestamp windowTimestamp = new Timestamp(0);
        // Timezone index of the open group, written as column 40 in place of the row's own column
        // 40.
        int timezoneIx = 0;
        // True until the first row is read; it also marks whether any group exists to be flushed
        // after the loop.
        boolean first = true;

        while (rs.next()) {
            // JDBC getInt, getLong and getShort return 0 for SQL NULL, so a numeric NULL compares
            // equal to a stored 0 in the grouping test.
            col01 = rs.getInt(1);
            col02 = rs.getTimestamp(2);
            col03 = rs.getInt(3);
            col04 = rs.getInt(4);
            col05 = rs.getLong(5);
            col06 = rs.getInt(6);
            col07 = rs.getLong(7);
            col08 = rs.getInt(8);
            col09 = rs.getLong(9);
            col10 = rs.getInt(10);
            col11 = rs.getLong(11);
            col12 = rs.getInt(12);
            col13 = rs.getLong(13);
            col14 = rs.getInt(14);
            col15 = rs.getLong(15);
            col16 = rs.getInt(16);
            col17 = rs.getLong(17);
            col18 = rs.getInt(18);
            col19 = rs.getString(19);
            col20 = rs.getString(20);
            col21 = rs.getShort(21);
            col22 = rs.getString(22);
            col23 = rs.getInt(23);
            col24 = rs.getString(24);
            col25 = rs.getString(25);
            col26 = rs.getString(26);
            col27 = rs.getInt(27);
            col28 = rs.getInt(28);
            col29 = rs.getString(29);
            col30 = rs.getString(30);
            col31 = rs.getString(31);
            col32 = rs.getInt(32);
            col33 = rs.getLong(33);
            col34 = rs.getLong(34);
            col35 = rs.getLong(35);
            col36 = rs.getLong(36);
            col37 = rs.getLong(37);
            col38 = rs.getLong(38);
            col39 = rs.getLong(39);
            col40 = rs.getInt(40);

            // Normalising NULL to the empty string lets equals work and treats NULL and empty text
            // as the same value when grouping.
            if (col19 == null)
                col19 = emptyString;
            if (col20 == null)
                col20 = emptyString;
            if (col22 == null)
                col22 = emptyString;
            if (col24 == null)
                col24 = emptyString;
            if (col25 == null)
                col25 = emptyString;
            if (col26 == null)
                col26 = emptyString;
            if (col29 == null)
                col29 = emptyString;
            if (col30 == null)
                col30 = emptyString;
            if (col31 == null)
                col31 = emptyString;

            // The first row only opens a group; nothing is written until a non-matching row or the
            // end of the rows.
            if (first) {
                prevCol01 = col01;
                prevCol02 = col02;
                prevCol03 = col03;
                prevCol04 = col04;
                prevCol05 = col05;
                prevCol06 = col06;
                prevCol07 = col07;
                prevCol08 = col08;
                prevCol09 = col09;
                prevCol10 = col10;
                prevCol11 = col11;
                prevCol12 = col12;
                prevCol13 = col13;
                prevCol14 = col14;
                prevCol15 = col15;
                prevCol16 = col16;
                prevCol17 = col17;
                prevCol18 = col18;
                prevCol19 = col19;
                prevCol20 = col20;
                prevCol21 = col21;
                prevCol22 = col22;
                prevCol23 = col23;
                prevCol24 = col24;
                prevCol25 = col25;
                prevCol26 = col26;
                prevCol27 = col27;
                prevCol28 = col28;
                prevCol29 = col29;
                prevCol30 = col30;
                prevCol31 = col31;
                prevCol32 = col32;
                prevCol33 = col33;
                prevCol34 = col34;
                prevCol35 = col35;
                prevCol36 = col36;
                prevCol37 = col37;
                prevCol38 = col38;
                prevCol39 = col39;
                prevCol40 = col40;
                first = false;
                // The 1000L literal makes the product a long, so large window sizes do not
                // overflow int; 300 seconds adds 300000 ms. A null column 2 would throw here.
                windowTimestamp.setTime(col02.getTime() + windowSizeSeconds * 1000L);
                // Column 5 is passed as the period index and column 6 as the period group index
                // for the lookup.
                timezoneIx = getTimezoneIx(conn, schema, col05, col06, col02);
            } else if (col02.compareTo(windowTimestamp) <= 0
                    && col05 == prevCol05
                    && col07 == prevCol07
                    && col09 == prevCol09
                    && col11 == prevCol11
                    && col13 == prevCol13
                    && col15 == prevCol15
                    && col17 == prevCol17
                    && col21 == prevCol21
                    && col23 == prevCol23
                    && col27 == prevCol27
                    && col28 == prevCol28
                    && col32 == prevCol32
                    && col19.equals(prevCol19)
                    && col20.equals(prevCol20)
                    && col22.equals(prevCol22)
                    && col24.equals(prevCol24)
                    && col25.equals(prevCol25)
                    && col26.equals(prevCol26)
                    && col29.equals(prevCol29)
                    && col30.equals(prevCol30)
                    && col31.equals(prevCol31)
                    && col06 == prevCol06
                    && col08 == prevCol08
                    && col10 == prevCol10
                    && col12 == prevCol12
                    && col14 == prevCol14
                    && col16 == prevCol16
                    && col18 == prevCol18
                    && col33 == prevCol33
                    && col34 == prevCol34
                    && col35 == prevCol35
                    && col36 == prevCol36
                    && col37 == prevCol37
                    && col38 == prevCol38
                    && col39 == prevCol39) {
                // Same window and same values: accumulate the count
                prevCol04 += col04;
            } else {
                // Save window results
                stmtInsert.setInt(1, prevCol01);
                // The previous group is written before the prev fields are overwritten; the
                // binding order must match the 40 placeholders of the insert.
                stmtInsert.setTimestamp(2, prevCol02);
                stmtInsert.setInt(3, prevCol03);
                stmtInsert.setInt(4, prevCol04);
                stmtInsert.setLong(5, prevCol05);
                stmtInsert.setInt(6, prevCol06);
                stmtInsert.setLong(7, prevCol07);
                stmtInsert.setInt(8, prevCol08);
                stmtInsert.setLong(9, prevCol09);
                stmtInsert.setInt(10, prevCol10);
                stmtInsert.setLong(11, prevCol11);
                stmtInsert.setInt(12, prevCol12);
                stmtInsert.setLong(13, prevCol13);
                stmtInsert.setInt(14, prevCol14);
                stmtInsert.setLong(15, prevCol15);
                stmtInsert.setInt(16, prevCol16);
                stmtInsert.setLong(17, prevCol17);
                stmtInsert.setInt(18, prevCol18);
                stmtInsert.setString(19, prevCol19);
                stmtInsert.setString(20, prevCol20);
                stmtInsert.setShort(21, prevCol21);
                stmtInsert.setString(22, prevCol22);
                stmtInsert.setInt(23, prevCol23);
                stmtInsert.setString(24, prevCol24);
                stmtInsert.setString(25, prevCol25);
                stmtInsert.setString(26, prevCol26);
                stmtInsert.setInt(27, prevCol27);
                stmtInsert.setInt(28, prevCol28);
                stmtInsert.setString(29, prevCol29);
                stmtInsert.setString(30, prevCol30);
                stmtInsert.setString(31, prevCol31);
                stmtInsert.setInt(32, prevCol32);
                stmtInsert.setLong(33, prevCol33);
                stmtInsert.setLong(34, prevCol34);
                stmtInsert.setLong(35, prevCol35);
                stmtInsert.setLong(36, prevCol36);
                stmtInsert.setLong(37, prevCol37);
                stmtInsert.setLong(38, prevCol38);
                stmtInsert.setLong(39, prevCol39);
                // Column 40 takes the group's looked-up timezone index, not the value read from
                // the result set.
                stmtInsert.setInt(40, timezoneIx);
                stmtInsert.executeUpdate();

                // The current row opens the new group, and its column 4 becomes the starting value
                // of the running sum.
                prevCol01 = col01;
                prevCol02 = col02;
                prevCol03 = col03;
                prevCol04 = col04;
                prevCol05 = col05;
                prevCol06 = col06;
                prevCol07 = col07;
                prevCol08 = col08;
                prevCol09 = col09;
                prevCol10 = col10;
                prevCol11 = col11;
                prevCol12 = col12;
                prevCol13 = col13;
                prevCol14 = col14;
                prevCol15 = col15;
                prevCol16 = col16;
                prevCol17 = col17;
                prevCol18 = col18;
                prevCol19 = col19;
                prevCol20 = col20;
                prevCol21 = col21;
                prevCol22 = col22;
                prevCol23 = col23;
                prevCol24 = col24;
                prevCol25 = col25;
                prevCol26 = col26;
                prevCol27 = col27;
                prevCol28 = col28;
                prevCol29 = col29;
                prevCol30 = col30;
                prevCol31 = col31;
                prevCol32 = col32;
                prevCol33 = col33;
                prevCol34 = col34;
                prevCol35 = col35;
                prevCol36 = col36;
                prevCol37 = col37;
                prevCol38 = col38;
                prevCol39 = col39;
                prevCol40 = col40;
                // Each new group gets its own window end and its own timezone lookup, so a lookup
                // runs once per group and not once per row.
                windowTimestamp.setTime(col02.getTime() + windowSizeSeconds * 1000L);
                timezoneIx = getTimezoneIx(conn, schema, col05, col06, col02);
            }
        }

        // The loop only writes a group when a different row arrives, so the last open group is
        // written here; an empty result inserts nothing.
        if (!first) {
            // Write last window result
            stmtInsert.setInt(1, prevCol01);
            stmtInsert.setTimestamp(2, prevCol02);
            stmtInsert.setInt(3, prevCol03);
            stmtInsert.setInt(4, prevCol04);
            stmtInsert.setLong(5, prevCol05);
            stmtInsert.setInt(6, prevCol06);
            stmtInsert.setLong(7, prevCol07);
            stmtInsert.setInt(8, prevCol08);
            stmtInsert.setLong(9, prevCol09);
            stmtInsert.setInt(10, prevCol10);
            stmtInsert.setLong(11, prevCol11);
            stmtInsert.setInt(12, prevCol12);
            stmtInsert.setLong(13, prevCol13);
            stmtInsert.setInt(14, prevCol14);
            stmtInsert.setLong(15, prevCol15);
            stmtInsert.setInt(16, prevCol16);
            stmtInsert.setLong(17, prevCol17);
            stmtInsert.setInt(18, prevCol18);
            stmtInsert.setString(19, prevCol19);
            stmtInsert.setString(20, prevCol20);
            stmtInsert.setShort(21, prevCol21);
            stmtInsert.setString(22, prevCol22);
            stmtInsert.setInt(23, prevCol23);
            stmtInsert.setString(24, prevCol24);
            stmtInsert.setString(25, prevCol25);
            stmtInsert.setString(26, prevCol26);
            stmtInsert.setInt(27, prevCol27);
            stmtInsert.setInt(28, prevCol28);
            stmtInsert.setString(29, prevCol29);
            stmtInsert.setString(30, prevCol30);
            stmtInsert.setString(31, prevCol31);
            stmtInsert.setInt(32, prevCol32);
            stmtInsert.setLong(33, prevCol33);
            stmtInsert.setLong(34, prevCol34);
            stmtInsert.setLong(35, prevCol35);
            stmtInsert.setLong(36, prevCol36);
            stmtInsert.setLong(37, prevCol37);
            stmtInsert.setLong(38, prevCol38);
            stmtInsert.setLong(39, prevCol39);
            stmtInsert.setInt(40, timezoneIx);
            stmtInsert.executeUpdate();
        }
    }

    /**
     * Returns the first column of the first row of the given SQL, or 0 when the query returns no
     * rows; SQL errors propagate to the caller.
     */
    private static int getTimezoneIx(Connection conn, String sql) throws SQLException {
        Statement stmt = null;
        int timezoneIx = 0;
        try {
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                timezoneIx = rs.getInt(1);
            }
            return timezoneIx;
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Each speriod row becomes a span from its own periodtimestamp (p_to) up to a later
     * periodtimestamp chosen by the subquery (p_from). The first span that contains the timestamp
     * supplies tz. When no later period exists, the upper bound is the timestamp plus one day,
     * which the timestamp always falls below. So a period with no later period matches any
     * timestamp at or after its start.
     */
    private static int getTimezoneIx(Connection conn, String schema, Timestamp timestamp) throws SQLException {
        PreparedStatement stmt = null;
        int timezoneIx = 0;
        try {
            // Get timezone index from period at given timestamp
            stmt = conn.prepareStatement("SELECT tz FROM TABLE "
                    + "(SELECT timezoneix AS tz, periodtimestamp AS p_to, ("
                    + "SELECT periodtimestamp FROM " + schema + ".speriod "
                    + "WHERE periodtimestamp > sp.periodtimestamp "
                    + "GROUP BY periodtimestamp "
                    + "FETCH FIRST 1 ROW ONLY) AS p_from "
                    + "FROM " + schema + ".speriod sp) as dummy "
                    + "WHERE ? >= p_to "
                    + "AND ? < COALESCE(p_from, ? + 1 DAYS)"
                    + " FETCH FIRST 1 ROW ONLY");
            // All three placeholders take the same timestamp: the lower bound, the upper bound and
            // the fallback bound of the COALESCE.
            stmt.setTimestamp(1, timestamp);
            stmt.setTimestamp(2, timestamp);
            stmt.setTimestamp(3, timestamp);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                timezoneIx = rs.getInt(1);
            }
        } catch (SQLException e) {
            // On query failure return the index found so far (default 0)
        } finally {
            if (stmt != null)
                stmt.close();
        }
        return timezoneIx;
    }

    /**
     * Sources are tried in order. A non-zero periodIx wins, then a non-zero periodGroupIx, then
     * the timestamp. For example, periodIx 0 with periodGroupIx 7 uses the period group query. The
     * indexes are joined into the SQL text as numbers.
     */
    private static int getTimezoneIx(Connection conn, String schema,
            long periodIx, int periodGroupIx, Timestamp timestamp) throws SQLException {
        int timezoneIx = 0;

        if (periodIx != 0) {
            // Get timezone index from period
            timezoneIx = getTimezoneIx(conn, "SELECT timezoneix FROM " + schema + ".speriod "
                    + "WHERE periodix = " + periodIx);

        } else if (periodGroupIx != 0) {
            // Get timezone index from period group
            timezoneIx = getTimezoneIx(conn, "SELECT period.timezoneix FROM " + schema + ".speriod period, "
                    + schema + ".speriodmember permem "
                    + "WHERE period.periodix = permem.periodix "
                    + "AND permem.periodgroupix = " + periodGroupIx
                    + " FETCH FIRST 1 ROW ONLY");

        } else {
            // Get timezone index from period at given timestamp
            timezoneIx = getTimezoneIx(conn, schema, timestamp);
        }

        // A result of 0 covers both no matching row and a stored zero; either way the
        // sevent_mindim query below is tried next.
        if (timezoneIx == 0) {
            // Fall back to the timezone index of a period referenced by sevent_mindim
            timezoneIx = getTimezoneIx(conn, "SELECT period.timezoneix FROM " + schema + ".speriod period, "
                    + schema + ".sevent_mindim edim "
                    + "WHERE period.periodix = edim.periodix"
                    + " FETCH FIRST 1 ROW ONLY");
        }
        // May still be 0 when the fallback query finds no row either.
        return timezoneIx;
    }
}
