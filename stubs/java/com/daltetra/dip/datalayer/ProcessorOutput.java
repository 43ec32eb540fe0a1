// Stand-in for the platform's row sink: receives rows, then the end-of-stream signal.
package com.daltetra.dip.datalayer;

import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;

public interface ProcessorOutput {
    void emitRow(StreamRowFactory.StreamRow row) throws Exception;

    void lastRowEmitted() throws Exception;
}
