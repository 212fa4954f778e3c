/*
 * Wraps a single reflected field so callers can read or write it by name, including non-public
 * ones, and turns lookup and access failures into log lines and null results. The constructor
 * finds the field and makes it accessible, and getObjectOfType and setObject then use it. When no
 * class was given, both do nothing and report nothing. The static safeGet helpers build a new
 * instance on every call, so each read looks the field up again.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflectionField {

    private static final String LOG_TAG = ReflectionField.class.getSimpleName();

    /**
     * Null only when the constructor got a null class, and every accessor checks for this first.
     */
    private final Field mField;
    public ReflectionField(Class<?> clazz, String fieldName)
            throws NoSuchFieldException {

        if (clazz == null) {
            mField = null;
        } else {
            // getDeclaredField searches only this exact class, not its superclasses, and throws
            // NoSuchFieldException when the name is missing.
            mField = clazz.getDeclaredField(fieldName);

            if (mField != null) {
                // Needed so private or protected fields can be read and written.
                mField.setAccessible(true);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <Type> Type safeGetFieldValue(Class<Type> typeClass, Class<?> clazz, Object instance, String fieldName) {
        Type obj = null;

        try {
            ReflectionField reflectionField = new ReflectionField(clazz, fieldName);

            if (reflectionField.hasField()) {
                obj = reflectionField.getObjectOfType(typeClass, instance, null);
            }
        } catch (NoSuchFieldException e) {
            String logMessage = "safeGetFieldValue failed with message: " + e.toString();
            Log.w(LOG_TAG, logMessage);
        }

        return obj;
    }

    @SuppressWarnings("unchecked")
    public static <Type> Type safeGetFieldValue(Class<Type> typeClass, Object instance, String fieldName) {
        // The instance must be non-null, because its runtime class decides where the field is
        // looked up.
        return safeGetFieldValue(typeClass, instance.getClass(), instance, fieldName);
    }

    @SuppressWarnings("unchecked")
    public static <Type> Type safeGetStaticFieldValue(Class<Type> typeClass, Class<?> clazz, String fieldName) {
        return (Type) safeGetFieldValue(typeClass, clazz, null, fieldName);
    }

    @SuppressWarnings("unchecked")
    public <Type> Type getObjectOfType(Class<Type> objectType,
            Object instance, Type defaultValue) {
        if (mField == null) {
            return null;
        }

        Object fieldValue = null;
        try {
            if (instance != null) {
                fieldValue = mField.get(instance);
            } else {
                // For a static field, Field.get ignores its argument, so the type class fills the
                // place of the missing instance.
                fieldValue = mField.get(objectType);
            }
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "error getting field " + this, e);
        }

        // A value of the wrong type yields defaultValue. A null value, a missing field or an
        // access failure yields null. For example, asking for String.class on a field holding an
        // Integer returns defaultValue.
        if (fieldValue != null && !objectType.isInstance(fieldValue)) {
            return defaultValue;
        }

        return objectType.cast(fieldValue);
    }

    public boolean hasField() {
        return mField != null;
    }

    public void setObject(Object instance, Object... args) {
        if (mField == null) {
            return;
        }

        try {
            // Only the first extra argument is written, so args must hold at least one element.
            mField.set(instance, args[0]);
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "error setting field " + this, e);
        }
    }

    @Override
    public String toString() {
        if (mField == null) {
            return "<null>";
        }
        return mField.getName();
    }
}
