// Stand-in for Firebase Realtime Database (not served here): one JSON node, mapped onto a class's fields by name.
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class DataSnapshot {
    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    public <T> T getValue(Class<T> valueType) {
        if (mValue == null || valueType.isInstance(mValue)) return valueType.cast(mValue);
        try {
            JSONObject node = (JSONObject) mValue;
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T value = constructor.newInstance();
            // Declared fields, private ones too, are set directly by name, and nested objects stay
            // raw JSONObjects; Firebase maps through public fields and setters and converts nested
            // objects.
            for (Class<?> c = valueType; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    String name = field.getName();
                    if (Modifier.isStatic(field.getModifiers()) || !node.has(name)) continue;
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    if (type == int.class || type == Integer.class) field.set(value, node.getInt(name));
                    else if (type == long.class || type == Long.class) field.set(value, node.getLong(name));
                    else if (type == double.class || type == Double.class) field.set(value, node.getDouble(name));
                    else if (type == boolean.class || type == Boolean.class) field.set(value, node.getBoolean(name));
                    else if (type == String.class) field.set(value, node.getString(name));
                    else field.set(value, node.get(name));
                }
            }
            return value;
        } catch (Exception e) {
            throw new RuntimeException("Cannot map " + mValue + " to " + valueType.getName(), e);
        }
    }
}
