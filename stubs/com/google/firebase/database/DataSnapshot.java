// Stand-in for Firebase Realtime Database: a copy of one node of the standin.Store tree.
// Values come back as Firebase gives them: whole numbers as Long, other numbers as Double, nodes as Maps.
package com.google.firebase.database;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Store;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() { return value != null; }

    @Nullable
    public Object getValue() { return value; }

    @Nullable
    public String getKey() { return key; }

    /** A deep copy of the node at the path, taken under the store's lock. */
    static Object copy(String path) {
        synchronized (Store.class) {
            return copyValue(Store.value(path));
        }
    }

    private static Object copyValue(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = copyValue(e.getValue());
                if (c != null) out.put(String.valueOf(e.getKey()), c);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        return v;
    }
}
