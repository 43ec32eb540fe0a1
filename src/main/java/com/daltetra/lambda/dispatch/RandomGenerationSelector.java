/*
 * Picks a generation at random, weighted by the mapping's probabilities, and ignores any dispatch
 * key.
 */
package com.daltetra.lambda.dispatch;

import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.util.concurrent.ThreadLocalRandom;

public class RandomGenerationSelector extends GenerationSelector {
    public RandomGenerationSelector(GenerationsMapping mapping) {
        super(mapping);
    }

    @Override
    public String select(PredictionQueryDispatch dispatch) {
        // nextDouble is in [0,1), the range pick expects; ThreadLocalRandom gives each request
        // thread its own generator.
        return pick(ThreadLocalRandom.current().nextDouble());
    }
}
