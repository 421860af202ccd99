package com.torvaren.app.client.data.other;

import android.util.SparseArray;

/**
 * Plain holder; documents is keyed by int and may be null.
 */
public class Snapshot {
    public boolean loaded;
    public Document document;
    public SparseArray<Document> documents;
}
