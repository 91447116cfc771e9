// Stand-in for the ad SDK's ValueSet (not served): values keyed by int over a SparseArray.
package com.bykv.vk.openvk.api.proto;

import android.util.SparseArray;

public interface ValueSet {
    SparseArray<Object> sparseArray();

    int intValue(int key);

    String stringValue(int key);

    boolean booleanValue(int key);
}
