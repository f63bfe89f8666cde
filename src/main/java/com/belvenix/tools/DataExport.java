/*
 * Exports rows from a named SQL-backed datasource or from a whole database table, as CSV or a
 * JavaScript literal array, either from Java code or from the command line. Every public overload
 * funnels into a Map from source column name to output header: a null map means all columns, and a
 * List becomes a map from each name to itself. Datasource exports run a fetch DSRequest, and table
 * exports run SELECT * over a pooled JDBC connection. Both end in the List-of-rows exportResultSet
 * inherited from the superclass, which writes to the caller's Writer. main parses options with
 * commons-cli and passes the raw strings to processDataExportRequest, which parses the JS-literal
 * column and order arguments and picks the overload.
 */
package com.belvenix.tools;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.sql.SQLTransform;
import com.belvenix.util.AtomicFileOutputStream;
import com.belvenix.util.DataTools;
import com.belvenix.util.ExceptionUtil;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * By instantiating this class or running it from the command line, you can
 * export the data in a RDBMS table or a ResultSet as either a Javascript literal
 * Array or a Comma-Separated Value (CSV) list.  You can specify which fields
 * are exported as well as the column header mapping. Examples of input and output:
 * <ul>
 *   <li>
 *     To export the table "employees" as a JS literal array that contains all the
 *     fields:<br>
 *     <code>java -cp . com.belvenix.tools.DataExport -j -t employees employees</code>
 *   </li><br>
 *   <li>
 *     To export only the "id" and "name" fields and substitute a new column header
 *     for the "id" field:<br>
 *     <code>java -cp . com.belvenix.tools.DataExport -j -c
 *     "{ "id":"ID", "name":"fullname" }" -t employees employees</code>
 *   </li><br>
 *   <li>
 *     To export the query result set data of the datasource "employees", output
 *     only the "id" and "name" fields, and substitute a new column header for the
 *     "id" field:<br>
 *     <code>java -cp . com.belvenix.tools.DataExport -j -c
 *     "{ "id":"ID", "name":"fullname" }" -d employees employees</code>
 *   </li><br>
 *   <li>
 *     To export results with columns in a specific order:<br>
 *     <code>java -cp . com.belvenix.tools.DataExport -o
 *     "["nameF", "nameL", "nameM", "phone", "id"]" -t employees employees</code>
 *   </li>
 * </ul>
 * <br><br>
 * To get command-line help, run DataExport with no arguments.
 */
public class DataExport extends com.belvenix.rpc.DataExport {
    /**
     * Captured when the class loads; main prints its source-selection errors here.
     */
    private static PrintStream sysout = System.out;
    private static PrintStream syserr = System.err;
    /**
     * Static, so setDatabase and the two-argument constructor change the database for every
     * DataExport, not just the one they are called on; exportTable reads it for each connection.
     */
    private static String db;
    private static Logger log = new Logger(DataExport.class.getName());
    /**
     * One translator shared by all instances and the static helpers; processDataExportRequest uses
     * it to turn the -c and -o strings into a List or Map.
     */
    protected static JSTranslater jsTrans = new JSTranslater();


    static {
        // Runs once at class load, reading the inherited config; a missing key is only logged,
        // leaving db null until setDatabase or the two-argument constructor supplies one.
        db = config.getString("sql.defaultDatabase");
        if (db == null)
            log.error("sql.defaultDatabase not defined in config file!");
    }

    public DataExport() {
        // DEFAULT_OUTPUT is CSV.
        outputType = DEFAULT_OUTPUT;
    }

    public DataExport(int output) {
        outputType = output;
    }

    public DataExport(int output, String database) {
        outputType = output;
        // Assigns the static db, so other instances see this database too.
        db = database;
    }

    public void setDatabase(String database) {
        db = database;
    }

    public void setOutputType(int output) {
        outputType = output;
    }

    public void setOrder(List order) {
        this.order = order;
    }

    public void setOrder(String[] order) {
        // Converted to a List so both setOrder overloads store the same kind of value.
        this.order = DataTools.arrayToList(order);
    }

    /**
     * Export records from a dataSource. All fields will be exported
     * with default column headers.
     *
     * @param sourceName datasource name
     */
    public String exportDataSourceData(String sourceName)
            throws Exception {
        return exportDataSourceData(sourceName, (Map) null);
    }

    /**
     * Export records from a dataSource. A list of fields to be included in the
     * output can be specified with this method. (All column headers will
     * be the default ones.)
     *
     * @param sourceName datasource name
     * @param columns List of fields to be included in output (used
     * List<String> to map to Map with key and value being the same)
     */
    public String exportDataSourceData(String sourceName, List columns)
            throws Exception {
        // identityMap turns a list such as ["id", "name"] into {id: id, name: name}, so every
        // listed field keeps its own name as its header.
        return exportDataSourceData(sourceName, DataTools.identityMap(columns));
    }

    /**
     * Export records from a dataSource and return the result as a String. A list
     * of fields to be included in the output as well as the
     * column header can be specified by the columnRemap parameter
     *
     * @param sourceName datasource name
     * @param columnRemap Map of fields to be included in output and the
     * new name for the column header.
     */
    public String exportDataSourceData(String sourceName, Map columnRemap)
            throws Exception {
        // The whole export is held in this StringWriter until the method returns; the Writer
        // overloads stream to the caller's Writer instead.
        StringWriter out = new StringWriter();
        exportDataSourceData(sourceName, columnRemap, out);
        return out.toString();
    }

    /**
     * Export records from a dataSource, with the result going to a Writer object.
     * All fields will be output with the default column headers.
     *
     * @param sourceName datasource name
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportDataSourceData(String sourceName, Writer out)
            throws Exception {
        exportDataSourceData(sourceName, (Map) null, out);
    }

    /**
     * Export records from a dataSource. A list of fields to be included in the
     * output can be specified with this method. (All column headers will
     * be the default ones.) The records will be sent to a Writer object.
     *
     * @param sourceName datasource name
     * @param columns List of fields to be included in output (used
     * List<String> to map to Map with key and value being the same)
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportDataSourceData(String sourceName, List columns, Writer out)
            throws Exception {
        exportDataSourceData(sourceName, DataTools.identityMap(columns), out);
    }

    /**
     * Export records from a dataSource, with the result going to a Writer object. A list
     * of fields to be included in the output as well as the column header can be
     * specified by the columnRemap parameter.
     *
     * @param dsName datasource name
     * @param columnRemap Map of fields to be included in output and the
     * new name for the column header.
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportDataSourceData(String dsName, Map columnRemap, Writer out)
            throws Exception {

        // Created before the try so the finally block can always free it, even when resolving the
        // datasource fails.
        DSRequest request = new DSRequest();
        DataSource ds;
        // Set only when the body throws, so the finally block can tell a cleanup error during a
        // failure from one after success.
        Throwable failure = null;

        try {

            try {
                //
                //  Create the datasource from its name
                //
                request.setOperationType("fetch");
                request.setDataSourceName(dsName);
                ds = request.getDataSource();
            } catch (Exception e) {
                // The name is HTML-escaped in the message, and the original exception is kept as
                // the cause.
                throw new Exception("Problem instantiating datasource: " + DataTools.escapeHTML(dsName) + "\n" + e.toString(), e);
            }

            if (ds == null) {
                throw new Exception("Failed to create datasource for: " + DataTools.escapeHTML(dsName));
            }

            // Only SQL-backed datasources pass; any other kind is rejected before a fetch runs.
            if (!(ds instanceof SQLDataSource)) {
                throw new Exception("Cannot export DataSource '" + DataTools.escapeHTML(dsName) +
                        "': exportDataSourceData() requires a " +
                        "SQLDataSource, but resolved " + ds.getClass().getName());
            }

            //  don't free resources on execution -- they are freed in the finally block
            request.setFreeOnExecute(false);

            // Runs the fetch built above and takes its result as a list of records.
            List rows = request.execute().getDataList();

            SQLDataSource sqlDS = (SQLDataSource)ds;
            // Without a remap, the datasource's own field names become both the exported columns
            // and their headers.
            if (columnRemap == null) {
                exportResultSet(rows, sqlDS._getFieldNames(), out);
            } else {
                exportResultSet(rows, columnRemap, out);
            }

        } catch (Exception | Error e) {
            // Recorded for the finally block, then rethrown unchanged.
            failure = e;
            throw e;
        } finally {
            try {
                // Freed whether the export succeeded or not, since setFreeOnExecute(false) left
                // the release to this block.
                request.freeResources();
            } catch (Throwable e) {
                if (failure != null) {
                    // The body already failed, so the cleanup error is attached to that failure
                    // and the original exception is the one that propagates.
                    ExceptionUtil.addFailure(failure, e);
                } else {
                    // The body succeeded, so the cleanup error itself is thrown, as an unchecked
                    // exception.
                    ExceptionUtil.rethrowUnchecked(e);
                }
            }
        }
    }

    /**
     * Export all records from the table passed in. All fields will be output with
     * the default column headers. The records will be sent to a Writer
     * object.
     *
     * @param tableName Database table name
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportTable(String tableName, Writer out)
            throws Exception {
        exportTable(tableName, (Map) null, out);
    }

    /**
     * Export records from a database table. A list of fields to be included in the
     * output can be specified with this method. (All column headers will
     * be the default ones.) The records will be sent to a Writer object.
     *
     * @param tableName Database table name
     * @param columns List of fields to be included in output (used
     * List<String> to map to Map with key and value being the same)
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportTable(String tableName, List columns, Writer out)
            throws Exception {
        exportTable(tableName, DataTools.identityMap(columns), out);
    }

    /**
     * Export records from a table, with the result going to a Writer object. A list
     * of fields to be included in the output as well as the column header can be
     * specified by the columnRemap parameter.
     *
     * @param tableName Database table name
     * @param columnRemap Map of fields to be included in output and the
     * new name for the column header.
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportTable(String tableName, Map columnRemap, Writer out)
            throws Exception {

        //  the table name is concatenated into SQL, so only plain identifiers are accepted
        if (tableName == null || !tableName.matches("[A-Za-z0-9_$.]+")) {
            // Only letters, digits, underscore, dollar and dot pass: "hr.employees" is accepted,
            // while null, an empty string or "my table" (space) are rejected before any connection
            // is taken.
            throw new Exception("Invalid table name: " + tableName);
        }

        Statement statement = null;
        ResultSet rs;

        // Uses the static db, so the database set most recently on any instance applies here.
        Connection conn = SQLConnectionManager.getConnection(db);

        try {
            statement = conn.createStatement();
            // Every column and row is read; columnRemap is applied only later, when the rows are
            // written.
            rs = statement.executeQuery("SELECT * FROM " + tableName);
            // The ResultSet overload below converts all rows to maps before anything is written.
            exportResultSet(rs, columnRemap, out);
        } finally {
            if (statement != null) {
                try {
                    // Under JDBC, closing the Statement also closes its ResultSet; a close error
                    // is ignored so the connection is still freed.
                    statement.close();
                } catch (Exception se) {}
            }
            // Always returned to the manager, even when the query or the export throws.
            SQLConnectionManager.free(conn);
        }
    }

    /**
     * Export records from a JDBC ResultSet. All fields will be included in the output
     * with the default column headers. The records will be sent to a Writer
     * object.
     *
     * @param rs ResultSet with records to be exported
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportResultSet(ResultSet rs, Writer out)
            throws Exception {
        exportResultSet(rs, (Map) null, out);
    }

    /**
     * Export records from a JDBC ResultSet. A list of fields
     * to be included in the output can be specified with this method.
     * (All column headers will be the default ones.) The records will be
     * sent to a Writer object.
     *
     * @param rs ResultSet with records to be exported
     * @param columns List of fields to be included in output (used
     * List<String> to map to Map with key and value being the same)
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportResultSet(ResultSet rs, List columns, Writer out)
            throws Exception {
        exportResultSet(rs, DataTools.identityMap(columns), out);
    }


    /**
     * Export records from a JDBC ResultSet. A list of fields to be
     * included in the output as well as the column header can be
     * specified by the columnRemap parameter.
     *
     * @param rs ResultSet with records to be exported
     * @param columnRemap Map of fields to be included in output and the
     * new names for the column headers.
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportResultSet(ResultSet rs, Map columnRemap, Writer out)
            throws Exception {

        int columnCount = 0;

        // A null ResultSet fails here with a clear message, before any metadata call.
        if (rs == null)
            throw new Exception("Null result set");


        //
        //  With no remap given, every column of the ResultSet is exported under
        //  its own name.
        //
        if (columnRemap == null) {
            // A LinkedHashMap keeps the ResultSet's column order; two columns with the same
            // label, such as ID from two joined tables, collapse into one entry.
            columnRemap = new LinkedHashMap();
            ResultSetMetaData header = rs.getMetaData();
            columnCount = header.getColumnCount();
            for(int i=1; i <= columnCount; i++) {
                // JDBC column indexes start at 1, hence the loop from 1 to the count inclusive.
                String column = header.getColumnName(i);
                columnRemap.put(column, column);
            }
        }

        // The ResultSet is read in full into a list of maps here, then handed to the inherited
        // List overload together with the remap.
        exportResultSet(SQLTransform.toListOfMaps(rs), columnRemap, out);
    }

    //
    //  Convenience method -- turns arguments into usable formats and does
    //  the export.
    //
    public static void processDataExportRequest(
            int inputType,
            int outputType,
            String source,
            String columns,
            String columnOrder,
            Writer out
    ) throws Exception {

        // A fresh instance per call; only the output type and order are set on it, and the
        // database comes from the shared static db.
        DataExport de = new DataExport(outputType);

        Object fields = null;
        if (columns != null) {
            // A JS array literal such as ["id","name"] is expected to become a List, and an object
            // such as {"ID":"id"} a Map; the branches below choose the overload by that type.
            fields = jsTrans.fromJS(columns);
        }
        if (columnOrder != null) {
            de.setOrder((List) jsTrans.fromJS(columnOrder));
        }

        // If fields is neither null, a List nor a Map, no branch matches and the method returns
        // without writing anything or raising an error.
        if (inputType == DATASOURCE) {
            if (fields == null) {
                de.exportDataSourceData(source, out);
            } else if (fields instanceof List) {
                de.exportDataSourceData(source, (List) fields, out);
            } else if (fields instanceof Map) {
                de.exportDataSourceData(source, (Map) fields, out);
            }
        } else if (inputType == TABLE) {
            if (fields == null) {
                de.exportTable(source, out);
            } else if (fields instanceof List) {
                de.exportTable(source, (List) fields, out);
            } else if (fields instanceof Map) {
                de.exportTable(source, (Map) fields, out);
            }
        } else {
            // Reached for any input type other than DATASOURCE or TABLE, after the column and
            // order strings have already been parsed.
            throw new Exception("Invalid input type: " + inputType);
        }
    }


    public static void main(String[] args) {


        CommandLineParser parser = new DefaultParser();

        String cmdLineSyntax = "dataExport [options] [output file]";

        // set up what the command line app accepts
        Options options = new Options();
        options.addOption("h", "help",
                false, "Display this help message");
        // -j switches the output from the default CSV to a JS literal and changes the appended
        // file extension from .csv to .js.
        options.addOption("j", "jsInput", false,
                "Specifies that the output format is a Javascript literal.  " +
                "(Default format is comma-separated values).");
        // Its value is a JS array literal of column names, later cast to List in
        // processDataExportRequest.
        options.addOption("o", "order", true, "Specify the column output order as a Javascript literal (Array).");

        // OptionBuilder keeps its settings in static state until create() builds the option and
        // resets it, so each chain of calls must end in create before the next option starts.
        OptionBuilder.withLongOpt("datasource");
        OptionBuilder.withDescription("Export data from the table " +
                "associated with this datasource");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("datasourceName");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('d'));

        OptionBuilder.withLongOpt("table");
        OptionBuilder.withDescription("Export data from this table");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("tableName");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('t'));

        OptionBuilder.withLongOpt("columns");
        OptionBuilder.withDescription("Specify the fields to be " +
                "included in the output as a JS literal.  Provide either a " +
                "list of the field names or a map of the field names to " +
                "the column headers that will appear in the output");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("columns");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('c'));

        // With no arguments at all, help is printed and the program exits with status 0 before any
        // parsing.
        if (args.length == 0) {
            outputHelp(cmdLineSyntax, options);
            System.exit(0);
        }

        String userColumns = null;
        String columnOrder = null;
        boolean datasource = false;
        boolean table = false;
        boolean JSLiteral = false;

        String source = null;

        CommandLine line = null;
        try {
            line = parser.parse(options, args);

            if (line.hasOption("c")) {
                userColumns = line.getOptionValue("c");
            }
            if (line.hasOption("o")) {
                columnOrder = line.getOptionValue("o");
            }
            if (line.hasOption("d")) {
                datasource = true;
                source = line.getOptionValue("d");
            }
            // Any -h prints help and exits with status 0, even when other options are also given.
            if (line.hasOption("h")) {
                outputHelp(cmdLineSyntax, options);
                System.exit(0);
            }
            if (line.hasOption("j")) {
                JSLiteral = true;
            }
            if (line.hasOption("t")) {
                table = true;
                source = line.getOptionValue("t");
            }
        } catch (Exception e) {
            // A parse error, such as an unknown option or -t without a value, is logged and ends
            // with status 1.
            log.warn(e);
            System.exit(1);
        }

        String outFileName = null;

        // The extension follows the chosen format: ".js" with -j, ".csv" otherwise.
        String extension = JSLiteral ? ".js" : ".csv";

        // Arguments left over after option parsing are taken as output file names.
        List fileList = line.getArgList();
        Iterator i = fileList.iterator();
        // Each pass overwrites outFileName, so only the last positional argument counts: with "a
        // b" the output goes to b.csv.
        while (i.hasNext()) {
            outFileName = (String) i.next();
            // The extension is added only when the name does not already end with it: "report"
            // becomes "report.csv", and with -j "out.js" stays unchanged.
            if (!outFileName.endsWith(extension)) {
                outFileName = outFileName + extension;
            }
        }

        // Exactly one of -d and -t must be given; both or neither end with status 1 and a message
        // on standard output.
        if (datasource && table) {
            sysout.println("Please provide only one source (datasource or table name).");
            System.exit(1);
        } else if (!datasource && !table) {
            sysout.println("Please provide a source (datasource or table name).");
            System.exit(1);
        }

        try {
            PrintWriter out;

            if (outFileName != null) {
                // With a file name, output is written through AtomicFileOutputStream; without one,
                // it goes to standard output.
                out = new PrintWriter(new AtomicFileOutputStream(outFileName));
            } else {
                out = new PrintWriter(System.out);
            }

            // The flags map onto the shared constants: -t selects TABLE and otherwise DATASOURCE,
            // and -j selects JS_LITERAL and otherwise CSV.
            processDataExportRequest(
                    table ? TABLE : DATASOURCE,
                    JSLiteral ? JS_LITERAL : CSV,
                    source,
                    userColumns,
                    columnOrder,
                    out
            );
            // Reached only after a successful export; an export error skips the close, so the
            // file is not replaced, and the exit below drops the temporary file.
            out.flush();
            out.close();
        } catch (Exception e) {
            // An export failure is logged and ends with status 1, like a parse error.
            log.warn(e);
            System.exit(1);
        }
    }

    public static void outputHelp(String cmdLineSyntax, Options options) {
        // HelpFormatter prints the usage line, the option list and these notes on standard output.
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(cmdLineSyntax, "", options,
                "\nNotes:\n" +
                "If an output-file is not specified, output goes to stdout. " +
                "If the output file does not end with .csv (or .js, for JS " +
                "literal format output), the appropriate extension will " +
                "be appended to the file name. If no columns are specified, " +
                "all columns will be output.");
    }

    /**
     * Input types, passed as inputType to processDataExportRequest.
     */
    public final static int DATASOURCE = 1;
    public final static int TABLE = 2;

    /**
     * Output types. Their values overlap the input types (CSV equals DATASOURCE and JS_LITERAL
     * equals TABLE), so the compiler cannot tell the two kinds apart.
     */
    public final static int CSV = 1;
    public final static int JS_LITERAL = 2;
    public final static int XML = 3;

    /**
     * Used by the no-argument constructor.
     */
    public final static int DEFAULT_OUTPUT = CSV;
}
