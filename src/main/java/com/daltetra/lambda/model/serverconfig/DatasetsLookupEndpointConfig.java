/*
 * An endpoint config whose only addition to id and type is a list of left-join lookups against
 * dataset resources.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

public class DatasetsLookupEndpointConfig extends LambdaEndpointConfig {
    public List<PredictionFeaturesLeftJoinMapping> lookups = new ArrayList<>();
}
