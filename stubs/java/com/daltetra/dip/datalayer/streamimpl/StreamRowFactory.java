// Stand-in for the platform's streamed row factory: rows are string values keyed by column.
package com.daltetra.dip.datalayer.streamimpl;

import java.util.HashMap;
import java.util.Map;

public class StreamRowFactory {
    public static class StreamRow {
        private final Map<StreamColumnFactory.StreamColumn, String> values = new HashMap<>();

        public void put(StreamColumnFactory.StreamColumn column, String value) {
            values.put(column, value);
        }

        public String get(StreamColumnFactory.StreamColumn column) {
            return values.get(column);
        }
    }

    public StreamRow newRow() {
        return new StreamRow();
    }
}
