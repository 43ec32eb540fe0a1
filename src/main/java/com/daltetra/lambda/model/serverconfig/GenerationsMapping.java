/*
 * Lists the generations a service spreads its queries over, each with a probability, along with
 * the routing strategy, the OpenAPI generation and audit data. Call validate before use: it
 * rejects an empty list and probabilities that do not add up to one.
 */
package com.daltetra.lambda.model.serverconfig;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** How a service's queries are spread over its generations (from state.json). */
public class GenerationsMapping {
    public enum Strategy {
        HASH_BASED,
        RANDOM
    }

    public Strategy strategy = Strategy.HASH_BASED;
    public List<Entry> entries = new ArrayList<>();
    public String openAPIGeneration;
    public String auditRoutingKey;
    public JsonObject auditMetadata = new JsonObject();

    public static class Entry {
        public String generation;
        public double proba;
    }

    /**
     * Returns the live list, so changes made through it change this mapping.
     */
    public List<Entry> getEntries() {
        return entries;
    }

    public void validate() {
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("Invalid generations mapping: no entry");
        }
        double sum = 0;
        for (Entry e : entries) {
            sum += e.proba;
        }
        // A tolerance of 1e-6 absorbs floating-point rounding. For example, 0.7 + 0.3 passes even
        // if the sum is not exactly 1, while 0.7 + 0.2 sums to 0.9 and fails.
        if (Math.abs(sum - 1) > 1e-6) {
            throw new IllegalArgumentException("Invalid generations mapping: probabilities sum to " + sum + " instead of 1");
        }
    }
}
