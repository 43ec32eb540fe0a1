/*
 * Converts a text cell into a Java value that matches a JDBC type code, so that JSON output can
 * carry numbers and booleans. Empty text gives null, and text that fails to parse comes back as
 * the original string.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.classpathfix.DKULongs;

import java.sql.Types;

import org.apache.commons.lang.StringUtils;

public class EndpointUtils {
    public static Object getSQLValue(String value, Integer sqlType) {
        
        // A missing type code counts as VARCHAR, so the value falls through to the final branch
        // unchanged.
        if (sqlType == null) {
            sqlType = Types.VARCHAR;
        }
        
        if(StringUtils.isEmpty(value)) {
            return null;
        } 

        // All four integer types parse to Long. For example, "42" under SMALLINT gives 42L, while
        // "4.2" stays the string "4.2".
        if(sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER || sqlType == Types.BIGINT) {
            Long longValue = DKULongs.tryParse(value);
            if (longValue != null) {
                return longValue;
            } else {
                return value;
            }
        }
        // 100 and 101 are non-standard floating point type codes
        else if(sqlType == Types.DOUBLE || sqlType == Types.FLOAT || sqlType == Types.REAL
                || sqlType == 100
                || sqlType == 101) {
            Double doubleValue = DKUDoubles.tryParse(value);
            if (doubleValue != null) {
                return doubleValue;
            } else {
                return value;
            }
        }
        else if(sqlType == Types.BOOLEAN) {
            // Only the exact lowercase text true or false becomes a Boolean. "TRUE" or "1" is
            // returned as text.
            if ("true".equals(value) || "false".equals(value)) {
                return Boolean.parseBoolean(value);
            } else {
                return value;
            }
        }
        else{
            return value;
        }
        
    }
}
