/*
 * Describes one dataset bundled with a service generation: its resource id, one of two packaging
 * types, the dataset definition and a format name.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.coremodel.Dataset;

/** Dataset bundled with a generation, under datasets/<resourceId>/ */
public class DatasetResource {
    public enum PackagingType {
        BUNDLED_INTERNAL,
        BUNDLED_TOCONNECTION
    }

    public String resourceId;
    public PackagingType packagingType;
    public Dataset dssDataset;
    public String bundledFormatType;
}
