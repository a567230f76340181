package com.ali.user.mobile.utils;

import java.lang.reflect.Method;

/**
 * Invokes a method found by reflection; a Class target means a static method.
 */
public class ReflectionHelper {
    public static Object invokeMethod(Object target, Method method, Object... args) throws Exception {
        method.setAccessible(true);
        // Any Class passed as target means a static call, so a method of java.lang.Class itself
        // cannot be called on an instance here.
        return method.invoke(target instanceof Class ? null : target, args);
    }
}
