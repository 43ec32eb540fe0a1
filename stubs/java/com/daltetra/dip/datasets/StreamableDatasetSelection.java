// Stand-in for the platform's dataset read selection (sampling/filtering); a null selection reads every row.
package com.daltetra.dip.datasets;

public class StreamableDatasetSelection {
}
