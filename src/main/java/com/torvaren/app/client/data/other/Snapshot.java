package com.torvaren.app.client.data.other;

import android.util.SparseArray;

/**
 * Plain holder; images is keyed by int and may be null.
 */
public class Snapshot {
    public boolean valid;
    public Document current;
    public SparseArray<Document> images;
}
