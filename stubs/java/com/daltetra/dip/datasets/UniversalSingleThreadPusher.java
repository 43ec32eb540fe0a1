// Stand-in for the platform's dataset reader: pushes the rows of a filesystem dataset in delimited text to an output.
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.security.AuthCtx;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UniversalSingleThreadPusher {
    /**
     * Reads every file of the dataset's folder (name order) with the dataset's CSVFormatConfig. Values
     * go to the schema columns by position; the header row is skipped. The output is not closed here.
     */
    public static void push(AuthCtx authCtx, Dataset dataset, StreamableDatasetSelection selection, ProcessorOutput out,
                            StreamColumnFactory columnFactory, StreamRowFactory rowFactory) throws Exception {
        CSVFormatConfig format = (CSVFormatConfig) dataset.formatParams;
        List<SchemaColumn> columns = dataset.getSchema().columns;
        File[] files = new File(dataset.getParamsAs(FilesystemDatasetConfig.class).path).listFiles(File::isFile);
        Arrays.sort(files);
        for (File f : files) {
            List<List<String>> records = parse(Files.readString(f.toPath(), StandardCharsets.UTF_8), format);
            for (List<String> rec : records.subList(format.parseHeaderRow ? 1 : 0, records.size())) {
                StreamRowFactory.StreamRow row = rowFactory.newRow();
                for (int i = 0; i < columns.size() && i < rec.size(); i++) {
                    row.put(columnFactory.column(columns.get(i).name), rec.get(i));
                }
                out.emitRow(row);
            }
        }
    }

    /** Splits text into records of fields; quoted fields may hold separators, newlines and doubled quotes. */
    private static List<List<String>> parse(String text, CSVFormatConfig format) {
        List<List<String>> records = new ArrayList<>();
        List<String> rec = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                if (ch != format.quoteChar) {
                    field.append(ch);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == format.quoteChar) {
                    field.append(ch);
                    i++;
                } else {
                    quoted = false;
                }
            } else if (ch == format.quoteChar) {
                quoted = true;
            } else if (ch == format.separator) {
                rec.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n') {
                rec.add(field.toString());
                field.setLength(0);
                records.add(rec);
                rec = new ArrayList<>();
            } else if (ch != '\r') {
                field.append(ch);
            }
        }
        if (field.length() > 0 || !rec.isEmpty()) {
            rec.add(field.toString());
            records.add(rec);
        }
        return records;
    }
}
