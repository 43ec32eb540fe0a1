/*
 * Chooses a generation from a hash of the query's dispatch key, so equal keys map to equal points,
 * and uses a random point when there is no key.
 */
package com.daltetra.lambda.dispatch;

import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;

/** The same dispatch key always goes to the same generation; queries without a key go anywhere. */
public class HashBasedGenerationSelector extends GenerationSelector {
    public HashBasedGenerationSelector(GenerationsMapping mapping) {
        super(mapping);
    }

    @Override
    public String select(PredictionQueryDispatch dispatch) {
        // A null dispatch and an empty or null key both fall back to a random point.
        if (dispatch == null || StringUtils.isEmpty(dispatch.dispatchKey)) {
            return pick(ThreadLocalRandom.current().nextDouble());
        }
        // The signed 32-bit murmur3 hash is masked to its unsigned value in [0, 2^32) and then
        // divided by 2^32 to land in [0,1). Example: hash -1 becomes 4294967295, a point just
        // below 1, which falls in the last range.
        long hash = Hashing.murmur3_32_fixed().hashString(dispatch.dispatchKey, StandardCharsets.UTF_8).asInt() & 0xffffffffL;
        return pick(hash / (double) (1L << 32));
    }
}
