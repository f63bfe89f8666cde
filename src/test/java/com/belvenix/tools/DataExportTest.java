/*
 * The jobs of DataExport, run against H2 in memory through the real classes.
 */
package com.belvenix.tools;

import com.belvenix.sql.SQLConnectionManager;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class DataExportTest {
    /**
     * Each test gets a new empty folder, which is what lets the main helper expect exactly one
     * file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void createTables() throws Exception {
        // The second row holds a comma, quotes, a newline and a null phone, so that quoting,
        // escaping and null handling are checked in each format.
        createPeople("test", new Object[][] {{1, "Ann", "555-1"}, {2, "Lee, \"Bo\"\nJr", null}});
        // A second database with one distinct row shows which database an export reads.
        createPeople("other", new Object[][] {{7, "Zed", "555-7"}});
    }

    private static void createPeople(String db, Object[][] rows) throws Exception {
        Connection conn = SQLConnectionManager.getConnection(db);
        try (Statement statement = conn.createStatement()) {
            statement.execute("CREATE TABLE people (id INT, name VARCHAR(40), phone VARCHAR(20))");
        }
        try (PreparedStatement insert = conn.prepareStatement("INSERT INTO people VALUES (?, ?, ?)")) {
            for (Object[] row : rows) {
                // JDBC parameters count from 1, hence i + 1; the null phone is passed as it is.
                for (int i = 0; i < row.length; i++)
                    insert.setObject(i + 1, row[i]);
                insert.executeUpdate();
            }
        }
        // Freeing puts the connection on its database's pool, so the next getConnection for that
        // database returns it.
        SQLConnectionManager.free(conn);
    }

    /** Runs main with an output file named name; answers the one file written. */
    private String main(String name, String... args) throws Exception {
        List list = new ArrayList(Arrays.asList(args));
        // The output path goes last, after the options, where the usage line places the output
        // file.
        list.add(new File(folder.getRoot(), name).getPath());
        DataExport.main((String[]) list.toArray(new String[0]));
        File[] files = folder.getRoot().listFiles();
        // main may change the given name by adding an extension, so the file is found by listing
        // the folder.
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()));
    }

    /** Runs main in its own JVM, for the paths that exit; answers the exit code and the output. */
    private static String exit(String... args) throws Exception {
        // The child uses the same java binary and class path, so it sees the same classes and
        // server.properties.
        List command = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), DataExport.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error, where Logger writes its WARN lines, is merged into the captured output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The result is the exit code, a space, then the output, e.g. "1 Please provide a source
        // (datasource or table name).\n".
        return process.waitFor() + " " + output;
    }

    @Test
    public void helpExitsZero() throws Exception {
        assertTrue(exit().startsWith("0 usage: dataExport [options] [output file]"));
        assertTrue(exit("-h", "-t", "people").startsWith("0 usage: dataExport"));
    }

    @Test
    public void sourceMistakesExitOne() throws Exception {
        assertEquals("1 Please provide only one source (datasource or table name).\n",
                exit("-d", "staff", "-t", "people"));
        assertEquals("1 Please provide a source (datasource or table name).\n", exit("out"));
        assertTrue(exit("-x", "-t", "people").startsWith("1 WARN"));
    }

    @Test
    public void tableToCsvInTableOrder() throws Exception {
        // Row 2's name holds a comma, quotes and a newline, so it is quoted with its quotes
        // doubled; the null phone leaves an empty field after the last comma.
        assertEquals("id,name,phone\n1,Ann,555-1\n2,\"Lee, \"\"Bo\"\"\nJr\",\n", main("people", "-t", "people"));
        // The name "people" had no extension, so ".csv" was added.
        assertTrue(new File(folder.getRoot(), "people.csv").exists());
    }

    @Test
    public void jsLiteralAppendsExtensionToOtherEnding() throws Exception {
        // id stays a bare number, the null phone is written as null, and the quote and newline are
        // escaped.
        assertEquals("[{\"id\":1,\"name\":\"Ann\",\"phone\":\"555-1\"},"
                + "{\"id\":2,\"name\":\"Lee, \\\"Bo\\\"\\nJr\",\"phone\":null}]",
                main("data.json", "-j", "-t", "people"));
        // ".json" is not the JS ending, so ".js" is appended after it rather than replacing it.
        assertTrue(new File(folder.getRoot(), "data.json.js").exists());
    }

    @Test
    public void columnsAsListPickAndAsMapRename() throws Exception {
        assertEquals("phone,id\n555-1,1\n,2\n", main("a.csv", "-c", "['phone', 'id']", "-t", "people"));
        // Emptying the folder keeps the one-file check valid for the second run.
        folder.delete();
        folder.create();
        // An object maps each column to its header, so only id is written, titled ID; the unquoted
        // key passes lenient parsing.
        assertEquals("ID\n1\n2\n", main("b.csv", "-c", "{id: 'ID'}", "-t", "people"));
    }

    @Test
    public void orderPutsNamedColumnsFirstAfterRemap() throws Exception {
        // The order puts phone then id first, skips nope because the map lacks it, and name
        // follows. The 19 characters are "P,ID,N\n" (7) plus "555-1,1,Ann\n" (12).
        assertEquals("P,ID,N\n555-1,1,Ann\n", main("a", "-c", "{'id':'ID','name':'N','phone':'P'}",
                "-o", "['phone', 'nope', 'id']", "-t", "people").substring(0, 19));
    }

    @Test
    public void datasourceExportsItsFields() throws Exception {
        // The fields come out in the datasource's field order, name before id.
        assertEquals("[{\"name\":\"Ann\",\"id\":1},{\"name\":\"Lee, \\\"Bo\\\"\\nJr\",\"id\":2}]",
                main("a", "-j", "-d", "staff"));
    }

    @Test
    public void failedExportsWarnExitOneAndWriteNoFile() throws Exception {
        String file = new File(folder.getRoot(), "a").getPath();
        // A table name with a space is refused with "Invalid table name".
        assertTrue(exit("-t", "my table", file).startsWith(
                "1 WARN [com.belvenix.tools.DataExport] java.lang.Exception: Invalid table name"));
        assertTrue(exit("-t", "missing", file).startsWith("1 WARN"));
        assertEquals("1 WARN [com.belvenix.tools.DataExport] java.lang.Exception: "
                + "Failed to create datasource for: nothing\n", exit("-d", "nothing", file));
        // The temporary file goes when the program ends.
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void javaCalls() throws Exception {
        DataExport de = new DataExport(DataExport.XML);
        // setOrder takes an array, and it puts name before id in every record.
        de.setOrder(new String[] {"name"});
        StringWriter out = new StringWriter();
        de.exportTable("people", Arrays.asList("id", "name"), out);
        // Quotes become &quot;, while the newline stays raw inside the element.
        assertEquals("<?xml version=\"1.0\"?>\n<records>\n<record><name>Ann</name><id>1</id></record>\n"
                + "<record><name>Lee, &quot;Bo&quot;\nJr</name><id>2</id></record>\n</records>\n", out.toString());

        de.setOutputType(DataExport.CSV);
        // The same instance switches to CSV. The 14 characters are "name,id\n" (8) plus "Ann,1\n"
        // (6).
        assertEquals("name,id\nAnn,1\n", de.exportDataSourceData("staff").substring(0, 14));

        Connection conn = SQLConnectionManager.getConnection("test");
        try (Statement statement = conn.createStatement()) {
            ResultSet rs = statement.executeQuery("SELECT phone, id FROM people");
            out = new StringWriter();
            // The ResultSet's own columns are written in select order, phone before id.
            new DataExport().exportResultSet(rs, out);
            assertEquals("phone,id\n555-1,1\n,2\n", out.toString());
        } finally {
            SQLConnectionManager.free(conn);
        }

        out = new StringWriter();
        DataExport.processDataExportRequest(DataExport.TABLE, DataExport.JS_LITERAL, "people", "['id']", null, out);
        assertEquals("[{\"id\":1},{\"id\":2}]", out.toString());
        try {
            DataExport.processDataExportRequest(3, DataExport.CSV, "people", null, null, out);
            fail();
        } catch (Exception e) {
            assertEquals("Invalid input type: 3", e.getMessage());
        }
    }

    @Test
    public void databaseIsSharedByEveryInstance() throws Exception {
        StringWriter out = new StringWriter();
        try {
            // Naming a database in the constructor changes it for later instances too, so a plain
            // new DataExport reads other's single row.
            new DataExport(DataExport.CSV, "other");
            new DataExport().exportTable("people", out);
            assertEquals("id,name,phone\n7,Zed,555-7\n", out.toString());
            // "nowhere" has no configured keys, so the next export fails with a message that names
            // url.
            new DataExport().setDatabase("nowhere");
            new DataExport().exportTable("people", out);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("url"));
        } finally {
            // Setting test back keeps the shared database setting from breaking later tests.
            new DataExport().setDatabase("test");
        }
    }

    @Test
    public void datasourceErrorsAndConnectionGivenBack() throws Exception {
        try {
            new DataExport().exportDataSourceData("nothing");
            fail();
        } catch (Exception e) {
            assertEquals("Failed to create datasource for: nothing", e.getMessage());
        }
        // Taking and freeing a connection leaves it on top of test's pool, so the failing fetch
        // below is handed this same connection.
        Connection conn = SQLConnectionManager.getConnection("test");
        SQLConnectionManager.free(conn);
        try {
            // "broken" is a datasource whose fetch fails with a message that names something
            // missing.
            new DataExport().exportDataSourceData("broken");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing"));
        }
        // The failing fetch took the pooled connection and gave it back.
        assertSame(conn, SQLConnectionManager.getConnection("test"));
        SQLConnectionManager.free(conn);
    }
}
