// Stand-in for the platform's in-memory table: named string columns in insertion order, and rows.
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Column;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemTable {
    public final List<MemColumn> columnsList = new ArrayList<>();
    public final List<MemRow> rows = new ArrayList<>();
    private final Map<String, MemColumn> columnsByName = new HashMap<>();

    public Iterable<Column> columns() {
        return Collections.unmodifiableList(columnsList);
    }

    public MemColumn getOrCreateColumn(String name) {
        return columnsByName.computeIfAbsent(name, n -> {
            MemColumn c = new MemColumn(n);
            columnsList.add(c);
            return c;
        });
    }

    /**
     * Adds one row (empty for a null object), creating missing columns. A primitive gives its string
     * form, JSON null gives null, an object or array gives its JSON text.
     */
    public void addRowFromJsonObject(JsonObject obj) {
        MemRow row = new MemRow();
        if (obj != null) {
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                JsonElement v = e.getValue();
                String s = v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
                row.put(getOrCreateColumn(e.getKey()), s);
            }
        }
        rows.add(row);
    }

    /**
     * Keeps one row per item: when the table has rows but no column, adds one column of nulls, so
     * that its column-wise form (the records sent to kernels) still counts its rows.
     */
    public void addDumbRowsIfEmpty() {
        if (!rows.isEmpty() && columnsList.isEmpty()) {
            getOrCreateColumn("__dumb__");
        }
    }

    public int nrows() {
        return rows.size();
    }
}
