/*
 * Turns a property value into clear text by dispatching on its four-character prefix. Each prefix
 * names a class in this package whose static convert(String, Object) is found by reflection,
 * cached in the shared map under the lock, and then called with the text after the colon.
 */
package com.talveno.interactivetransfer.engine.converters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class PropertyConverter {
    /**
     * Maps each prefix to its resolved convert method; it is read and filled only while holding
     * converterAccessLock.
     */
    private static HashMap<String, Method> converters = new HashMap<String, Method>();
    private static Object converterAccessLock = new Object();

    public static String getClearText(String text) throws Throwable {
        return getClearText(text, new Object());
    }

    /**
     * Example: "abcd:xyz" gives type "ABCD", class ABCDConverter and input "xyz". Text shorter
     * than five characters throws at charAt.
     */
    public static String getClearText(String text, Object datastore) throws Throwable {
        // If the text doesn't look encoded, assume it's obfuscated
        if (text.charAt(4) != ':')
            text = "OBFS" + ":" + text;

        String type = text.substring(0, 4).toUpperCase();
        Method m = null;
        synchronized (converterAccessLock) {
            m = converters.get(type);
            if (null == m) {
                try {
                    String className = "com.talveno.interactivetransfer.engine.converters." + type + "Converter";
                    Class<?> converter = Class.forName(className);
                    // The two getClass() calls give String and Object, which fixes the looked-up
                    // signature as convert(String, Object).
                    m = converter.getMethod("convert", type.getClass(), converterAccessLock.getClass());
                } catch (Exception oops) {
                    throw new Exception("No converter found to understand properties");
                }
                converters.put(type, m);
            }
        }

        try {
            text = (String) m.invoke(null, text.substring(5), datastore);
        } catch (InvocationTargetException wrapped) {
            // Rethrows the converter's own exception instead of the reflection wrapper.
            throw wrapped.getTargetException();
        }

        return text;
    }

    public static String convert(String text, Object datastore) throws Exception {
        return null;
    }
}
