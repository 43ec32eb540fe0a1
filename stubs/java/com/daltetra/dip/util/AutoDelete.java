// Stand-in for the platform's self-deleting folder: a File whose close() deletes it recursively.
package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

public class AutoDelete extends File implements AutoCloseable {
    private static final DKULogger logger = DKULogger.getLogger("dku.autodelete");

    public AutoDelete(File f) {
        super(f.getPath());
    }

    @Override
    public void close() {
        if (!exists()) return;
        try {
            DKUFileUtils.forceDelete(this);
        } catch (IOException e) {
            logger.warn("Failed to delete " + getPath(), e);
        }
    }
}
