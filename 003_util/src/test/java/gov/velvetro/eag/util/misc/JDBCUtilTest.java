/*
 * Tests the database utility. One test fills a seven-row table on a local server, then runs a
 * filtered query through the program's main and checks the printed row count. The other checks
 * which connection URLs lead to a driver being loaded.
 */
package gov.velvetro.eag.util.misc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.Test;

/**
 * Needs the PostgreSQL server that .ci/run starts: role eag, password eag, database eagtest on
 * localhost. Outside CI the query test is skipped when no server answers.
 */
public class JDBCUtilTest {
	static final String URL = "jdbc:postgresql://localhost/eagtest?user=eag&password=eag";

	@Test
	public void queryPrintsRowCount() throws Exception {
		// The driver is loaded before DriverManager is asked for a connection.
		JDBCUtil.loadJdbcDriver(URL);
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(URL);
		} catch (SQLException e) {
			// Without the CI variable the failed assumption skips the test. With it, the
			// assumption holds and the rethrow at 560 fails the test.
			Assume.assumeTrue("no PostgreSQL server: " + e.getMessage(), System.getenv("CI") != null);
			throw e;
		}
		try (Statement statement = connection.createStatement()) {
			// Dropping the table first lets every run start from an empty table.
			statement.execute("DROP TABLE IF EXISTS jdbcutil_test");
			statement.execute("CREATE TABLE jdbcutil_test (id integer, ra double precision)");
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO jdbcutil_test VALUES (?, ?)")) {
				// ra takes the values 0, 0.5, ..., 3, so ra > 1 matches 1.5, 2, 2.5 and 3, which
				// gives the four rows expected at 577.
				for (int i = 0; i < 7; i++) {
					insert.setInt(1, i);
					insert.setDouble(2, 0.5 * i);
					insert.executeUpdate();
				}
			}
		} finally {
			connection.close();
		}
		// The query follows a '#' after the URL, and its words are passed as separate arguments.
		String out = ProgramsTest.captureOut(() -> JDBCUtil.main(
				new String[] {URL + "#SELECT", "*", "FROM", "jdbcutil_test", "WHERE", "ra", ">", "1"}));
		assertTrue(out, out.contains("number of rows:  4"));
	}

	@Test
	public void driverChosenByVendor() throws Exception {
		// A mysql URL and a plain file name must both load without an error.
		JDBCUtil.loadJdbcDriver("jdbc:mysql://localhost/test");
		JDBCUtil.loadJdbcDriver("file.fits");
		try {
			JDBCUtil.loadJdbcDriver("jdbc:oracle:thin:@localhost:1521:x");
			// The test expects an Error here, not an Exception.
			fail("no driver for oracle");
		} catch (Error expected) {
		}
	}
}
