// Stand-in for the platform's filesystem dataset params: the folder holding the data files.
package com.daltetra.dip.datasets.fs;

public class FilesystemDatasetConfig {
    public String path;
}
