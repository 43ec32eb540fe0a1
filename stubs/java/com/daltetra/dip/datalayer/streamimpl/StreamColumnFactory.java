// Stand-in for the platform's streamed column factory: one shared column object per name.
package com.daltetra.dip.datalayer.streamimpl;

import java.util.HashMap;
import java.util.Map;

public class StreamColumnFactory {
    public static class StreamColumn {
        public final String name;

        StreamColumn(String name) {
            this.name = name;
        }
    }

    private final Map<String, StreamColumn> columns = new HashMap<>();

    public synchronized StreamColumn column(String name) {
        return columns.computeIfAbsent(name, StreamColumn::new);
    }
}
