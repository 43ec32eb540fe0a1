package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/** Left join of query rows with a dataset resource, on pairs of columns. */
public class PredictionFeaturesLeftJoinMapping {
    public String lookupResource;
    public List<KeyEltMatching> on = new ArrayList<>();

    public static class KeyEltMatching {
        public String queryColumn;
        public String resourceLookupCol;
    }
}
