/*
 * The writer behind com.belvenix.tools.DataExport: it holds the shared configuration and the
 * output settings, and writes a List of rows, each a Map from column name to value, as CSV, a
 * JavaScript literal array or XML.
 */
package com.belvenix.rpc;

import com.belvenix.util.Config;
import com.belvenix.util.DataTools;
import com.google.gson.GsonBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static com.belvenix.tools.DataExport.CSV;
import static com.belvenix.tools.DataExport.JS_LITERAL;
import static com.belvenix.tools.DataExport.XML;

/**
 * Writes rows in the format of outputType, with the columns in the given order.
 */
public class DataExport {
    /**
     * The settings from server.properties, loaded once.
     */
    protected static Config config = new Config();
    /**
     * A CSV value holding one of these is quoted; compiled once, not for every value.
     */
    private static final Pattern CSV_SPECIAL = Pattern.compile("[,\"\r\n]");

    /**
     * One of the output constants CSV, JS_LITERAL or XML; main only ever picks CSV or JS_LITERAL.
     */
    protected int outputType;
    /**
     * Column output order, set through setOrder; processDataExportRequest fills it from the parsed
     * -o literal, which must yield a List or the cast there fails.
     */
    protected List order;

    /**
     * Export a List of rows. Only the listed columns are written, under their own names.
     *
     * @param rows List of Maps from column name to value
     * @param columns List of the columns to be included in output
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportResultSet(List rows, List columns, Writer out)
            throws Exception {
        exportResultSet(rows, DataTools.identityMap(columns), out);
    }

    /**
     * Export a List of rows. Only the columns that columnRemap holds are written, in its order
     * after those that the order names, each under the header that it maps to.
     *
     * @param rows List of Maps from column name to value
     * @param columnRemap Map of the columns to be included in output to their headers
     * @param out the Writer object that the exported data will be sent to
     */
    public void exportResultSet(List rows, Map columnRemap, Writer out)
            throws Exception {
        List columns = new ArrayList();
        // Names of the order that the map lacks are ignored.
        if (order != null) {
            for (Iterator i = order.iterator(); i.hasNext(); ) {
                Object column = i.next();
                if (columnRemap.containsKey(column) && !columns.contains(column))
                    columns.add(column);
            }
        }
        for (Iterator i = columnRemap.keySet().iterator(); i.hasNext(); ) {
            Object column = i.next();
            if (!columns.contains(column))
                columns.add(column);
        }

        if (outputType == CSV) {
            List headers = new ArrayList();
            for (Iterator i = columns.iterator(); i.hasNext(); )
                headers.add(columnRemap.get(i.next()));
            writeCSVLine(headers, out);
            for (Iterator r = rows.iterator(); r.hasNext(); ) {
                Map row = (Map) r.next();
                List values = new ArrayList();
                for (Iterator i = columns.iterator(); i.hasNext(); )
                    values.add(row.get(i.next()));
                writeCSVLine(values, out);
            }
        } else if (outputType == JS_LITERAL) {
            List records = new ArrayList();
            for (Iterator r = rows.iterator(); r.hasNext(); ) {
                Map row = (Map) r.next();
                Map record = new LinkedHashMap();
                for (Iterator i = columns.iterator(); i.hasNext(); ) {
                    Object column = i.next();
                    if (!row.containsKey(column))
                        continue;
                    Object value = row.get(column);
                    // Numbers and booleans stay bare; any other value is written as its string.
                    if (value != null && !(value instanceof Number) && !(value instanceof Boolean))
                        value = value.toString();
                    record.put(columnRemap.get(column), value);
                }
                records.add(record);
            }
            new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(records, out);
        } else if (outputType == XML) {
            out.write("<?xml version=\"1.0\"?>\n<records>\n");
            for (Iterator r = rows.iterator(); r.hasNext(); ) {
                Map row = (Map) r.next();
                out.write("<record>");
                for (Iterator i = columns.iterator(); i.hasNext(); ) {
                    Object column = i.next();
                    if (!row.containsKey(column))
                        continue;
                    Object value = row.get(column);
                    Object header = columnRemap.get(column);
                    out.write("<" + header + ">" + (value == null ? "" : DataTools.escapeHTML(value.toString()))
                            + "</" + header + ">");
                }
                out.write("</record>\n");
            }
            out.write("</records>\n");
        } else {
            throw new Exception("Invalid output type: " + outputType);
        }
    }

    private static void writeCSVLine(List values, Writer out) throws Exception {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            String s = value == null ? "" : value.toString();
            // A value with a separator, a quote or a line break is quoted, its quotes doubled.
            if (CSV_SPECIAL.matcher(s).find())
                s = "\"" + s.replace("\"", "\"\"") + "\"";
            out.write((i > 0 ? "," : "") + s);
        }
        out.write("\n");
    }
}
