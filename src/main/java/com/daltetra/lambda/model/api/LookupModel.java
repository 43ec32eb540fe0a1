/*
 * JSON shapes of dataset lookup requests and answers: each item carries its data and context, and
 * each answer item carries its looked-up data or an ignore reason.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Queries and answers of dataset lookup endpoints. */
public class LookupModel {
    public static class Item {
        public JsonObject data;
        public JsonObject context;
    }

    /**
     * A single lookup has the same shape as one item of a multiple lookup.
     */
    public static class SingleLookupQuery extends Item {
    }

    public static class MultipleLookupQuery {
        public List<Item> items;
    }

    public static class LookupResponseItem {
        public boolean ignored;
        public PredictionResponse.IgnoreReason ignoreReason;
        public JsonObject data;
    }

    public static class LookupResult {
        public List<LookupResponseItem> results = new ArrayList<>();
        public ResponseElements.Context apiContext;
    }
}
