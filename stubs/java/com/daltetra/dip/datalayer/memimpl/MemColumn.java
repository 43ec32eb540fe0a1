// Stand-in for the platform's in-memory table column.
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Column;

public class MemColumn implements Column {
    private final String name;

    MemColumn(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
