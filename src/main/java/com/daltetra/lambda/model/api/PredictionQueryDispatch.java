package com.daltetra.lambda.model.api;

/**
 * The "dispatch" member of a query: the key hashed by HASH_BASED generation mappings, or a
 * generation to use whatever the mapping says.
 */
public class PredictionQueryDispatch {
    public String dispatchKey;
    public String forcedGeneration;
}
