// Stand-in for the platform's dataset schema: the ordered columns.
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

public class Schema {
    public List<SchemaColumn> columns = new ArrayList<>();
}
