/*
 * Tests the median function end to end against a live server. Setup starts IoTDB inside the JVM,
 * connects over JDBC, registers the function, creates seven series under root.sg.d1 and fills four
 * of them. Each test either reads the single row that median() returns, as time, value and type,
 * or checks the text of the SQLException raised. Teardown drops the function and storage group
 * before stopping the server.
 */
package com.soldarix.tool.iotdb.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.iotdb.db.service.IoTDB;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Runs the function in a real IoTDB 0.12 server started in this JVM, over JDBC.
 */
public class UDTFMedianTest {

    private static Connection connection;
    /**
     * Shared by every insert call and pre-incremented, so the first value gets time 1 and each
     * later value the next time, whichever series it goes to.
     */
    private static long time = 0;

    @BeforeClass
    public static void startServerAndInsert() throws Exception {
        // The server must be active before the connection below, which targets port 6667 on
        // localhost.
        IoTDB.getInstance().active();
        // Loads the driver class so that DriverManager can resolve the jdbc:iotdb URL.
        Class.forName("org.apache.iotdb.jdbc.IoTDBDriver");
        connection = DriverManager.getConnection("jdbc:iotdb://127.0.0.1:6667/", "root", "root");
        try (Statement statement = connection.createStatement()) {
            // Every query below calls the function by the name median, and stopServer drops it
            // again.
            statement.execute("CREATE FUNCTION median AS 'com.soldarix.tool.iotdb.udf.UDTFMedian'");
            // Each entry is a measurement name and a data type separated by one space; none gets
            // no data, and b and t exist only for the type checks.
            for (String series : new String[] {"i32 INT32", "i64 INT64", "f FLOAT", "d DOUBLE", "none INT32", "b BOOLEAN", "t TEXT"}) {
                String[] nameAndType = series.split(" ");
                statement.execute("CREATE TIMESERIES root.sg.d1." + nameAndType[0]
                        + " WITH DATATYPE=" + nameAndType[1] + ", ENCODING=PLAIN");
            }
        }
        // Each measurement is written at its own times, so the others have no value there.
        insert("i32", 7, 3, 9, 1);
        insert("i64", 20, 40, 10, 30);
        insert("f", 2.5, 0.5, 1.5);
        insert("d", 5.0, 1.0, 5.0);
    }

    private static void insert(String measurement, Number... values) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO root.sg.d1(timestamp, " + measurement + ") VALUES (?, ?)")) {
            for (Number value : values) {
                insert.setLong(1, ++time);
                // Decimal literals arrive boxed as Double and go through setDouble, so the FLOAT
                // series also receives doubles; Integer and Long values go through setLong.
                if (value instanceof Double) {
                    insert.setDouble(2, value.doubleValue());
                } else {
                    insert.setLong(2, value.longValue());
                }
                insert.execute();
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP FUNCTION median");
            statement.execute("DELETE STORAGE GROUP root.sg");
        }
        connection.close();
        IoTDB.getInstance().stop();
    }

    /** The one row that the query answers, as "time value type", or "no row". */
    private static String median(String series, String position) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT median(" + series + ", 'position'=?) FROM root.sg.d1")) {
            query.setString(1, position);
            try (ResultSet result = query.executeQuery()) {
                // A query that yields no rows, as for an empty series, gives the text no row
                // instead of an exception.
                if (!result.next()) {
                    return "no row";
                }
                // Column 1 holds the time and column 2 the function output, whose type name comes
                // from the metadata so the tests can see it matches the input series.
                return result.getLong(1) + " " + result.getString(2) + " " + result.getMetaData().getColumnTypeName(2);
            }
        }
    }

    @Test
    public void answersTheMedianPointWithItsOwnTimeAndType() throws Exception {
        // i32 at times 1..4: 7 3 9 1, even count, left takes the lower middle 3
        assertEquals("2 3 INT32", median("i32", "left"));
        // i64 at times 5..8: 20 40 10 30, even count, right takes the upper middle 30
        assertEquals("8 30 INT64", median("i64", "right"));
        // f at times 9..11: 2.5 0.5 1.5, odd count, the middle whatever the position
        assertEquals("11 1.5 FLOAT", median("f", "left"));
        // d at times 12..14: 5.0 1.0 5.0, the tied 5.0 at the earlier time sorts first
        assertEquals("12 5.0 DOUBLE", median("d", "right"));
        // The none series exists but holds no points.
        assertEquals("no row", median("none", "left"));
    }

    @Test
    public void refusesWithTheFunctionsOwnMessage() {
        // This query leaves out the position attribute entirely, so it cannot be built through
        // median().
        assertRefused(() -> {
            try (Statement statement = connection.createStatement()) {
                statement.executeQuery("SELECT median(i32) FROM root.sg.d1");
            }
        }, "attribute \"position\" is required but was not provided.");
        // Position is matched case-sensitively, so LEFT is refused.
        assertRefused(() -> median("i32", "LEFT"), "position only can be left or right");
        String types = "is not valid. expected: [INT32, INT64, FLOAT, DOUBLE]. actual: ";
        assertRefused(() -> median("b", "left"), types + "BOOLEAN.");
        assertRefused(() -> median("t", "left"), types + "TEXT.");
        // Passing two series places a comma inside the call, giving the function two inputs.
        assertRefused(() -> median("i32, i64", "left"), "the number of the input series is not valid");
    }

    private static void assertRefused(ThrowingRunnable query, String reason) {
        String message = assertThrows(SQLException.class, query).getMessage();
        // Only containment is checked, so other text the server puts around the reason does not
        // matter; the full message is shown on failure.
        assertTrue(message, message.contains(reason));
    }
}
