/*
 * Adapts a TTAdDislike.DislikeInteractionCallback to the Bridge protocol: both call and apply
 * funnel into ms, which reads an integer code from key -99999987 and dispatches it to onShow,
 * onSelected or onCancel. For onSelected, the position, reason and flag are read from keys 0, 1
 * and 2. Every path returns null.
 */
package com.bytedance.sdk.openadsdk.y.ms.ms.ms;

import android.util.SparseArray;

import com.bykv.vk.openvk.api.proto.Bridge;
import com.bykv.vk.openvk.api.proto.ValueSet;
import com.bytedance.sdk.openadsdk.TTAdDislike;

import java.util.function.Function;

import valueset.ValueSetBuilder;

public class ms_2 implements Bridge, Function<SparseArray<Object>, Object> {
    private final TTAdDislike.DislikeInteractionCallback callback;

    public ms_2(TTAdDislike.DislikeInteractionCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object apply(SparseArray<Object> sparseArray) {
        return ms(sparseArray);
    }

    @Override
    public ValueSet values() {
        return ValueSetBuilder.DEFAULT_VALUES;
    }

    @Override
    public <T> T call(int i, ValueSet valueSet, Class<T> cls) {
        // With no callback, every bridge call is a no-op that returns null.
        if (callback == null) {
            return null;
        }

        // A missing ValueSet still gets an array, so the code key below can be stored and read
        // back by ms.
        SparseArray<Object> sa = valueSet != null
                ? valueSet.sparseArray()
                : new SparseArray<>();

        // ms dispatches on the value under -99999987, so the bridge code i must be written here
        // before the call.
        sa.put(-99999987, i);
        sa.put(-99999985, cls);

        return (T) ms(sa);
    }

    public Object ms(SparseArray<Object> sparseArray) {
        if (callback == null) {
            return null;
        }

        ValueSet vs = ValueSetBuilder.fromArray(sparseArray).build();

        switch (vs.intValue(-99999987)) {
            case 244101:
                callback.onShow();
                break;
            case 244102:
                int position = vs.intValue(0);
                String reason = vs.stringValue(1);
                boolean hasSub = vs.booleanValue(2);
                callback.onSelected(position, reason, hasSub);
                break;
            case 244103:
                callback.onCancel();
                break;
            // Any code other than the three handled ones is ignored.
            default:
                break;
        }

        return null;
    }
}
