// Stand-in for the platform's scoring input row: coerced feature values, or the reason the row cannot be scored.
package com.daltetra.scoring.util;

import java.util.HashMap;
import java.util.Map;

public class RawObservation {
    /** Double for NUMERIC features, String for CATEGORY ones; missing features are absent. */
    private final Map<String, Object> values = new HashMap<>();
    private String failure;

    public void set(String feature, Object value) {
        values.put(feature, value);
    }

    public void fail(String reason) {
        failure = reason;
    }

    /**
     * intercept + sum of coef * value over NUMERIC features + coefs["feature=value"] over CATEGORY ones
     * (missing features add nothing). Throws when the row could not be coerced.
     */
    public double linear(double intercept, Map<String, Double> coefs) {
        if (failure != null) throw new IllegalArgumentException(failure);
        double s = intercept;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            s += e.getValue() instanceof Double d ? d * coefs.getOrDefault(e.getKey(), 0.0)
                    : coefs.getOrDefault(e.getKey() + "=" + e.getValue(), 0.0);
        }
        return s;
    }
}
