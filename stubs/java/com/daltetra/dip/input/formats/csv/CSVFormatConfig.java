// Stand-in for the platform's CSV format params: separator, quote character, header row.
package com.daltetra.dip.input.formats.csv;

public class CSVFormatConfig {
    public char separator;
    public char quoteChar;
    public boolean parseHeaderRow;

    /** Tab-separated, '"' quotes (a doubled quote inside quotes is one quote), first line is the header. */
    public static CSVFormatConfig getStandardTabExcelFormat() {
        CSVFormatConfig c = new CSVFormatConfig();
        c.separator = '\t';
        c.quoteChar = '"';
        c.parseHeaderRow = true;
        return c;
    }
}
