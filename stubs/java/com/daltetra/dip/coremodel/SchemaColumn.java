// Stand-in for the platform's dataset schema column: a name and a storage type.
package com.daltetra.dip.coremodel;

import com.google.gson.annotations.SerializedName;

public class SchemaColumn {
    /** Storage types, with the SQL type used for a table column. */
    public enum Type {
        @SerializedName("string") STRING("VARCHAR"),
        @SerializedName("tinyint") TINYINT("TINYINT"),
        @SerializedName("smallint") SMALLINT("SMALLINT"),
        @SerializedName("int") INT("INTEGER"),
        @SerializedName("bigint") BIGINT("BIGINT"),
        @SerializedName("float") FLOAT("REAL"),
        @SerializedName("double") DOUBLE("DOUBLE PRECISION"),
        @SerializedName("boolean") BOOLEAN("BOOLEAN");

        public final String sqlType;

        Type(String sqlType) {
            this.sqlType = sqlType;
        }

        public boolean isFloatingPoint() {
            return this == FLOAT || this == DOUBLE;
        }
    }

    public String name;
    public Type type;

    public Type getType() {
        return type;
    }
}
