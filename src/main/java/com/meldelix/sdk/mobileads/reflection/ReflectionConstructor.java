package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Constructor;

/**
 * A constructor of an optional class. A null class, or one without that constructor, gives a
 * wrapper whose {@link #invoke} returns null; nothing here throws.
 */
public class ReflectionConstructor {
    private static final String LOG_TAG = ReflectionConstructor.class.getSimpleName();
    private final Constructor<?> mConstructor;

    public ReflectionConstructor(Class<?> clazz, Class<?>... parameterTypes) {
        Constructor<?> constructor = null;
        if (clazz != null) {
            try {
                constructor = clazz.getConstructor(parameterTypes);
            } catch (NoSuchMethodException | SecurityException e) {
                AdLog.e(LOG_TAG, "No such constructor on " + clazz.getName(), e);
            }
        }
        mConstructor = constructor;
    }

    public Object invoke(Object... args) {
        if (mConstructor == null) {
            return null;
        }
        try {
            return mConstructor.newInstance(args);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Unable to construct " + mConstructor.getDeclaringClass().getName(), e);
            return null;
        }
    }
}
