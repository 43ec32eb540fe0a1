// Stand-in for the platform's scoring normalization: keeps the model's features, trims values, blank means missing.
package com.daltetra.scoring.pipelines;

import java.util.Set;

public class Normalization {
    private final Set<String> features;

    public Normalization(Set<String> features) {
        this.features = features;
    }

    /** The value to use, or null when the column is not a model feature or the value is missing. */
    public String normalize(String feature, String value) {
        if (value == null || !features.contains(feature) || value.isBlank()) return null;
        return value.trim();
    }
}
