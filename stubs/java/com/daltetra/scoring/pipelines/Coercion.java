// Stand-in for the platform's scoring coercion: parses NUMERIC features, keeps CATEGORY ones as text.
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.Map;

public class Coercion {
    private final Map<String, String> features;

    public Coercion(Map<String, String> features) {
        this.features = features;
    }

    /** A NUMERIC value that does not parse makes the whole row unscorable. */
    public void coerce(String feature, String value, RawObservation obs) {
        if (!"NUMERIC".equals(features.get(feature))) {
            obs.set(feature, value);
            return;
        }
        try {
            obs.set(feature, Double.parseDouble(value));
        } catch (NumberFormatException e) {
            obs.fail("Feature " + feature + " is not numeric: " + value);
        }
    }
}
