/*
 * Records which table holds the data loaded for each service, resource and generation, keeping at
 * most one entry per triple as long as entries are added only through setMapping. setMapping
 * removes any older entry for the triple before adding the new one, and unmap removes whatever
 * getMapped finds.
 */
package com.daltetra.lambda.dataload;

import java.util.ArrayList;
import java.util.List;

/** Which table holds each loaded (service, resource, generation); persisted as loaded-data-mapping.json. */
public class LoadedDataMapping {
    public static class DataGen {
        public String serviceId;
        public String resourceId;
        public String genId;
        public String tableLike;
    }

    public List<DataGen> mappings = new ArrayList<>();

    /** Null when not loaded. */
    public DataGen getMapped(String serviceId, String resourceId, String genId) {
        for (DataGen dg : mappings) {
            // Linear scan over all entries; the first entry matching all three IDs is returned.
            if (dg.serviceId.equals(serviceId) && dg.resourceId.equals(resourceId) && dg.genId.equals(genId)) return dg;
        }
        return null;
    }

    public void setMapping(String serviceId, String resourceId, String genId, String table) {
        // Replacing rather than appending keeps each triple unique, so getMapped cannot return a
        // stale table.
        unmap(serviceId, resourceId, genId);
        DataGen dg = new DataGen();
        dg.serviceId = serviceId;
        dg.resourceId = resourceId;
        dg.genId = genId;
        dg.tableLike = table;
        mappings.add(dg);
    }

    /** A copy, so callers may unmap while iterating. */
    public List<DataGen> getAllForServiceGen(String serviceId, String genId) {
        List<DataGen> ret = new ArrayList<>();
        for (DataGen dg : mappings) {
            // Matches on service and generation only, across every resource.
            if (dg.serviceId.equals(serviceId) && dg.genId.equals(genId)) ret.add(dg);
        }
        return ret;
    }

    public void unmap(String serviceId, String resourceId, String genId) {
        // For a triple that is not mapped, getMapped gives null and remove(null) finds no null
        // element, so nothing is removed.
        mappings.remove(getMapped(serviceId, resourceId, genId));
    }
}
