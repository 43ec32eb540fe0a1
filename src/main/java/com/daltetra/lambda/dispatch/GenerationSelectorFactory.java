/*
 * Checks the generations mapping with validate() first, then builds the selector that its strategy
 * names, hash-based or random. Any other strategy value throws an Error.
 */
package com.daltetra.lambda.dispatch;

import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

public class GenerationSelectorFactory {
    public static GenerationSelector build(GenerationsMapping generations) {
        generations.validate();
        switch(generations.strategy) {
            case HASH_BASED:
                return new HashBasedGenerationSelector(generations);
            case RANDOM:
                return new RandomGenerationSelector(generations);
            default:
                throw new Error("unreachable");
        }
    }
}
