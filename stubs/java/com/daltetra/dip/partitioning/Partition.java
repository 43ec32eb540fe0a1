// Stand-in for the platform's dataset partition; a null id is the whole (unpartitioned) dataset.
package com.daltetra.dip.partitioning;

public class Partition {
    public final String id;

    public Partition(String id) {
        this.id = id;
    }
}
