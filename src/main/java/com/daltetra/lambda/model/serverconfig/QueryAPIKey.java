/*
 * One API key listed in a generation's authorized keys.
 */
package com.daltetra.lambda.model.serverconfig;

public class QueryAPIKey {
    public String key;
}
