// Stand-in for the platform's scoring row builder: normalizes then coerces each raw cell.
package com.daltetra.scoring.builders;

import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.util.RawObservation;

public class ObservationBuilder {
    public static class NormalizingCoercingBuilder {
        private final Coercion coercion;
        private final Normalization normalization;
        private final RawObservation obs = new RawObservation();

        public NormalizingCoercingBuilder(Coercion coercion, Normalization normalization) {
            this.coercion = coercion;
            this.normalization = normalization;
        }

        public NormalizingCoercingBuilder with(String feature, String value) {
            String v = normalization.normalize(feature, value);
            if (v != null) coercion.coerce(feature, v, obs);
            return this;
        }

        public RawObservation build() {
            return obs;
        }
    }
}
