// Stand-in for the platform's dataset definition: type, name, params, schema and format.
package com.daltetra.dip.coremodel;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.utils.JSON;

/** Serialized as {"type", "fullName", "params", "schema": {"columns": [{"name", "type"}]}, "formatType", "formatParams"}. */
public class Dataset {
    public String type;
    public String fullName;
    public Object params;
    public Schema schema;
    public String formatType;
    public Object formatParams;

    /** A copy of the given definition, renamed. */
    public static Dataset fromSerialized(String fullName, Dataset serialized) {
        return JSON.parse(JSON.json(serialized), Dataset.class).withFullName(fullName);
    }

    public Dataset withType(String type) {
        this.type = type;
        return this;
    }

    public Dataset withFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public <T> T getParamsAs(Class<T> clazz) {
        return clazz.cast(params);
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    /** Columns of a missing or unknown type are stored as strings. */
    public void fixupSchemaPerDatasetConstraint(Schema schema, DSSConnection connection) {
        for (SchemaColumn c : schema.columns) {
            if (c.type == null) c.type = SchemaColumn.Type.STRING;
        }
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public void setFormatParams(Object formatParams) {
        this.formatParams = formatParams;
    }
}
