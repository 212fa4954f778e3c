package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

/** Loads an optional class by name. */
public final class ReflectionClass {
    private static final String LOG_TAG = ReflectionClass.class.getSimpleName();

    private ReflectionClass() { }

    /** The class, or null when it isn't on the class path. */
    public static Class<?> load(String className) {
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            AdLog.d(LOG_TAG, "Class not available: " + className);
            return null;
        }
    }
}
