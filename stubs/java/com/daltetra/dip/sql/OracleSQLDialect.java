// Stand-in for the platform's Oracle dialect: identifiers limited to 30 characters of [A-Za-z0-9_$#].
package com.daltetra.dip.sql;

public class OracleSQLDialect extends SQLDialect {
    private static final int MAX_IDENTIFIER_LENGTH = 30;

    /** Replaces disallowed characters by replacement and truncates so that reservedLength more characters still fit. */
    public String makeCompliantIdentifier(String id, int reservedLength, String replacement) {
        String s = id.replaceAll("[^A-Za-z0-9_$#]", replacement);
        return s.substring(0, Math.min(s.length(), MAX_IDENTIFIER_LENGTH - reservedLength));
    }

    /** Truncates id so that id + suffix fits, then appends suffix. */
    public String makeCompliantIdentifier(String id, String suffix) {
        return makeCompliantIdentifier(id, suffix.length(), "_") + suffix;
    }
}
