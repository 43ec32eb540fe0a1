// Stand-in for the platform's table column.
package com.daltetra.dip.datalayer;

public interface Column {
    String getName();
}
