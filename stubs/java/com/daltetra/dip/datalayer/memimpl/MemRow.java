// Stand-in for the platform's in-memory table row.
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;

import java.util.HashMap;
import java.util.Map;

public class MemRow implements Row {
    private final Map<Column, String> values = new HashMap<>();

    /** Null when the row has no value for the column. */
    @Override
    public String get(Column column) {
        return values.get(column);
    }

    public void put(MemColumn column, String value) {
        values.put(column, value);
    }
}
