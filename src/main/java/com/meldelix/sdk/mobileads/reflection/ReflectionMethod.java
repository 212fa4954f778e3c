package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** One method of a class found by name and parameter types. */
public class ReflectionMethod {
    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();
    private final Method mMethod;

    public ReflectionMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        if (clazz == null) {
            throw new NoSuchMethodException("No class for method " + methodName);
        }
        mMethod = clazz.getMethod(methodName, parameterTypes);
        mMethod.setAccessible(true);
    }

    /**
     * Calls the method on the receiver (null for a static method). Returns null when the call
     * fails; the failure is logged.
     */
    public Object invokeObject(Object receiver, Object... args) {
        try {
            return mMethod.invoke(receiver, args);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            AdLog.e(LOG_TAG, "Unable to call " + mMethod.getName(), e);
        } catch (InvocationTargetException e) {
            AdLog.e(LOG_TAG, mMethod.getName() + " threw", e.getCause());
        }
        return null;
    }
}
