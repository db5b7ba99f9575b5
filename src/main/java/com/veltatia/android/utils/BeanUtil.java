/*
 * Reflection helpers that read and write an object's public fields, or call its get/set/is methods
 * by property name. Missing or inaccessible members are logged and turned into false or null
 * rather than thrown. Accessor names come from createMethodName, and setter parameter types from
 * deriveParameterType. A method dump to the log and a Wi-Fi priority scan live here too.
 */
package com.veltatia.android.utils;

import android.net.wifi.WifiConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class BeanUtil {
    private final static Logger logger = Logger.getLogger(BeanUtil.class);

    /**
     * getField finds only public fields, inherited ones included. A value of the wrong type makes
     * Field.set throw IllegalArgumentException, which is not caught here and reaches the caller.
     */
    public static boolean set(Object instance, String propertyName, Object propertyValue) {
        try {
            Class<?> prototype = instance.getClass();
            Field f = prototype.getField(propertyName);
            f.set(instance, propertyValue);
            return true;
        } catch (IllegalAccessException e) {
            logger.error(e);
        } catch (NoSuchFieldException e) {
            logger.error(e);
        }
        return false;
    }

    /**
     * Returns null both when the lookup fails and when the field itself holds null, so callers
     * can't tell the two apart.
     */
    public static Object get(Object instance, String propertyName) {
        try {
            Class<?> prototype = instance.getClass();
            Field f = prototype.getField(propertyName);
            return f.get(instance);
        } catch (IllegalAccessException e) {
            logger.error(e);
        } catch (NoSuchFieldException e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * For example, setValue(obj, "enabled", true) looks up setEnabled(boolean). The parameter type
     * must match exactly, so a setter declared with Object or Integer is not found for an Integer
     * value. An exception thrown by the setter itself is logged and yields false.
     */
    public static boolean setValue(Object instance, String propertyName, Object propertyValue) {
        try {
            Class<?> prototype = instance.getClass();
            String methodName = createMethodName("set", propertyName);
            Method method = prototype.getMethod(methodName, deriveParameterType(propertyValue));
            method.invoke(instance, propertyValue);
            return true;
        } catch (NoSuchMethodException e) {
            logger.error(e);
        } catch (IllegalAccessException e) {
            logger.error(e);
        } catch (InvocationTargetException e) {
            logger.error(e);
        }
        return false;
    }

    /**
     * Only Integer, Long and Boolean are mapped to primitives. A Double value still looks for a
     * Double parameter, so a setter taking double won't match. A null value throws
     * NullPointerException here.
     */
    private static Class<?> deriveParameterType(Object propertyValue) {
        Class<?> parameterType = propertyValue.getClass();
        if (parameterType == Integer.class) parameterType = int.class;
        else if (parameterType == Long.class) parameterType = long.class;
        else if (parameterType == Boolean.class) parameterType = boolean.class;
        return parameterType;
    }

    public static Object getValue(Object instance, String propertyName) {
        try {
            Class<?> prototype = instance.getClass();
            String methodName = createMethodName("get", propertyName);
            Method m = prototype.getMethod(methodName);
            return m.invoke(instance);
        } catch (NoSuchMethodException e) {
            logger.error(e);
        } catch (IllegalAccessException e) {
            logger.error(e);
        } catch (InvocationTargetException e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * Returns false when the method is missing, when it fails, or when it returns anything other
     * than a Boolean.
     */
    public static boolean isValue(Object instance, String propertyName) {
        boolean value = false;
        try {
            Class<?> prototype = instance.getClass();
            String methodName = createMethodName("is", propertyName);
            Method m = prototype.getMethod(methodName);
            Object result = m.invoke(instance);
            if (result instanceof  Boolean)
                value = (Boolean)result;
        } catch (NoSuchMethodException e) {
            logger.error(e);
        } catch (IllegalAccessException e) {
            logger.error(e);
        } catch (InvocationTargetException e) {
            logger.error(e);
        }
        return value;
    }

    /**
     * Capitalises only the first character and prepends the prefix, so ("is", "hidden") gives
     * "isHidden". An empty propertyName makes charAt throw StringIndexOutOfBoundsException.
     */
    private static String createMethodName(String prefix, String propertyName) {
        StringBuilder s = new StringBuilder();
        s.append(propertyName);
        s.setCharAt(0, Character.toUpperCase(propertyName.charAt(0)));
        s.insert(0, prefix);
        return s.toString();
    }

    /**
     * Logs one line per public method, inherited ones included, in the form "Foo.setX(int,):void";
     * every parameter is followed by a comma.
     */
    public static void printMethods(Object instance) {
        Class<?> prototype = instance.getClass();
        Method[] methods = prototype.getMethods();
        for (Method method : methods) {
            StringBuilder s = new StringBuilder();
            s.append(prototype.getSimpleName());
            s.append('.');
            s.append(method.getName());
            s.append('(');
            Class<?>[] parameterTypes = method.getParameterTypes();
            for (Class<?> parameterType : parameterTypes) {
                s.append(parameterType.getSimpleName());
                s.append(',');
            }
            s.append(')');
            s.append(':');
            Class<?> returnType = method.getReturnType();
            s.append(returnType.getSimpleName());
            logger.info(s.toString());
        }
    }

    /**
     * Starts from 0, so an empty list or all-negative priorities give 0. Priorities 3, 7 and 5
     * give 7.
     */
    public static int getMaxPriority(List<WifiConfiguration> lsWifiConfigurations) {
        int maxValue = 0;
        for (int i = 0; i < lsWifiConfigurations.size(); i++) {
            int currentValue = lsWifiConfigurations.get(i).priority;
            if (maxValue <= currentValue) {
                maxValue = currentValue;
            }
        }
        return maxValue;
    }

}
