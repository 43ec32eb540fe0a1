/*
 * Base of the generation selectors. Each subclass turns a query's dispatch into a point in [0,1),
 * and pick maps that point onto the mapping's entries, with each entry covering a range as wide as
 * its probability.
 */
package com.daltetra.lambda.dispatch;

import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import org.jspecify.annotations.Nullable;

/** Picks the generation that serves a query. */
public abstract class GenerationSelector {
    protected final GenerationsMapping mapping;

    protected GenerationSelector(GenerationsMapping mapping) {
        this.mapping = mapping;
    }

    public abstract String select(@Nullable PredictionQueryDispatch dispatch);

    /** Generation whose cumulative probability range holds point (in [0,1)). */
    protected String pick(double point) {
        double cumulated = 0;
        for (GenerationsMapping.Entry e : mapping.entries) {
            cumulated += e.proba;
            // Example: entries A with 0.2 and B with 0.8; point 0.15 gives A, and 0.5 gives B
            // because 0.5 < 1.0.
            if (point < cumulated) {
                return e.generation;
            }
        }
        // Reached when the probabilities add up to no more than the point, for example a sum of
        // 0.9 with point 0.95; the last entry takes that remainder. An empty entries list throws
        // here.
        return mapping.entries.get(mapping.entries.size() - 1).generation;
    }
}
