// Stand-in for Firebase Firestore: a document read from standin.Store, mapped onto the app's models by toObject.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Offers only exists() and toObject() in this stub, unlike Firestore, whose snapshot also has
 * getId(), getData() and get().
 */
public class DocumentSnapshot {
    final String id;
    /** The document's fields, or null when it does not exist. */
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() { return data != null; }

    /** The document as a new valueType (public no-arg constructor, setters or fields); null when it does not exist. */
    @Nullable
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : bean(data, valueType);
    }

    private static <T> T bean(Map<?, ?> fields, Class<T> type) {
        T object;
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            object = c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName() + " does not define a no-argument constructor.", e);
        }
        for (Map.Entry<?, ?> e : fields.entrySet()) {
            String name = String.valueOf(e.getKey());
            try {
                Method setter = setter(type, name);
                if (setter != null) {
                    Object v = convert(e.getValue(), setter.getGenericParameterTypes()[0], name);
                    if (v != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(object, v);
                    continue;
                }
                Field field = field(type, name);
                if (field != null) {
                    Object v = convert(e.getValue(), field.getGenericType(), name);
                    if (v != null || !field.getType().isPrimitive()) field.set(object, v);
                }
                // unknown fields are ignored
            } catch (ReflectiveOperationException x) {
                throw new RuntimeException("Could not set field " + name + " of " + type.getName(), x);
            }
        }
        return object;
    }

    private static Method setter(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + name)
                        && !java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    /** Firestore's conversions: Timestamp/Date to Date, numbers to any number type, lists element-wise, maps to beans. */
    private static Object convert(Object value, Type to, String name) {
        if (value == null) return null;
        Class<?> raw = to instanceof Class ? (Class<?>) to
                : to instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) to).getRawType() : Object.class;
        if (raw == Object.class) return value instanceof Timestamp ? ((Timestamp) value).toDate() : value;
        if (raw == Date.class) {
            if (value instanceof Timestamp) return ((Timestamp) value).toDate();
            if (value instanceof Date) return new Date(((Date) value).getTime());
        } else if (raw == Timestamp.class) {
            if (value instanceof Timestamp) return value;
            if (value instanceof Date) return new Timestamp((Date) value);
        } else if (raw == String.class) {
            if (value instanceof String) return value;
        } else if (raw == boolean.class || raw == Boolean.class) {
            if (value instanceof Boolean) return value;
        } else if (value instanceof Number) {
            Number n = (Number) value;
            // Out-of-range values wrap silently here through intValue(), unlike Firestore, which
            // throws when a number does not fit a 32-bit int.
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == byte.class || raw == Byte.class) return n.byteValue();
        } else if (value instanceof List && List.class.isAssignableFrom(raw)) {
            Type element = to instanceof ParameterizedType ? ((ParameterizedType) to).getActualTypeArguments()[0] : Object.class;
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) value) out.add(convert(o, element, name));
            return out;
        } else if (value instanceof Map) {
            // The map comes back unconverted in this stub, unlike Firestore, which converts each
            // value to the declared value type, so a Map<String, Date> can still hold Timestamps
            // here.
            if (Map.class.isAssignableFrom(raw)) return value;
            return bean((Map<?, ?>) value, raw);
        } else if (raw.isEnum() && value instanceof String) {
            for (Object constant : raw.getEnumConstants())
                if (((Enum<?>) constant).name().equals(value)) return constant;
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + raw.getName() + " (found in field '" + name + "')");
    }
}
