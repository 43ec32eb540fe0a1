// Stand-in for the platform's table row: string values by column.
package com.daltetra.dip.datalayer;

public interface Row {
    String get(Column column);
}
