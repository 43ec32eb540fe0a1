// Stand-in for the platform's connection definition: a named connection of one type.
package com.daltetra.dip.connections;

public abstract class DSSConnection {
    public enum Type { H2, ORACLE, VERTICA, TERADATA, GREENPLUM }

    public String name;
    public Type type;

    public Type getType() {
        return type;
    }

    public abstract boolean isProperSQL();
}
