package com.apple.transporter.core.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Convenience utilities for when you've done unchecked casts before.
 *
 */
public class UncheckedConversion {

    /**
     * Suppress the default constructor.
     */
    private UncheckedConversion() {

    }

    /**
     * Casts the given {@link Map map} as a key of {@link String Strings} and values of {@link Object Objects}.
     *
     * @param map <code>Map</code> to convert to a <code>Map</code> of with <code>String</code> keys and
     *            <code>Object</code> values
     * @return The given map cast as a <code>Map</code> of <code>String</code> keys and <code>Object</code> values
     * @throws ClassCastException if the <code>Map</code> keys and values can't be cast to <code>String</code> and
     *                            <code>Object</code> respectively
     */
    public static Map<String, Object> castAsObjectMap(@Nullable Map<?, ?> map) throws ClassCastException {
        return castMap(String.class, Object.class, map);
    }

    /**
     * Casts the given {@link Map map} as a map of keys type <code>K</code> and values of type <code>V</code>.
     *
     * @param keyClass <code>Class</code> of type <code>K</code> for which to cast the <code>Map</code> keys
     * @param valueClass <code>Class</code> of type <code>V</code> to regard the <code>Map</code> values as
     * @param map <code>Map</code> to convert to a <code>Map</code> with key type <code>K</code> values of type
     *            <code>V</code>
     * @param <K> type for keys of the <code>Map</code>
     * @param <V> type for the values of the <code>Map</code>
     * @return The given <code>Map</code> as a <code>Map</code> with keys typed <code>K</code> and values typed
     *         <code>V</code> or <code>null</code> if map was <code>null</code>
     * @throws ClassCastException if the <code>Map</code> keys and values couldn't be cast to the given classes
     */
    public static <K, V> Map<K, V> castMap(Class<K> keyClass, Class<V> valueClass, @Nullable Map<?, ?> map)
            throws ClassCastException {
        // A null map gives null, not an empty map.
        if (null == map) {
            return null;
        }

        // This builds a new HashMap, so later changes to the input do not show through, and key
        // order is lost.
        Map<K, V> results = new HashMap<>(map.size());

        // Each key and value is checked with Class.cast, so a wrong type throws ClassCastException
        // before the map is returned; null keys and values pass the check.
        map.entrySet().stream()
            .map(entry -> Pair.of(keyClass.cast(entry.getKey()), valueClass.cast(entry.getValue())))
            .forEach(pair -> results.put(pair.left, pair.right));

        return results;
    }

    /**
     * Casts the given {@link List list} as a list of elements of type <code>T</code>.
     *
     * @param clazz the type of class T
     * @param list the list of unknown type
     * @param <T> type for elements of the <code>List</code>
     * @return a <code>List</code> with elements cast to type <code>T</code> or <code>null</code> if the <code>list</code>
     *          was <code>null</code>
     * @throws ClassCastException if the elements in the given <code>list</code> can't be cast to the given classes
     */
    public static <T> List<T> castList(Class<? extends T> clazz, @Nullable List<?> list) throws ClassCastException {
        if (null == list) {
            return null;
        }

        // The cast checks each element at once, unlike a plain generic cast, so a wrong type fails
        // here and not at a later use.
        return list.stream().map(obj -> (T) clazz.cast(obj)).collect(Collectors.toList());
    }
}
