package com.apple.transporter.iris.invoker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared registry of the oneOf/anyOf schemas: which model classes stand for which wrapper.
 */
public class JSON {
    /**
     * Keyed by wrapper class, and each value maps schema name to model class. It is concurrent so
     * registration and lookups may happen on different threads.
     */
    private static final Map<Class<?>, Map<String, Class<?>>> modelDescendants = new ConcurrentHashMap<>();

    /**
     * Returns true if inst is an instance of modelClass or of one of the classes registered as
     * its descendants (followed recursively).
     *
     * @param modelClass A OpenAPI model class
     * @param inst The instance object
     * @param visitedClasses The classes already checked, so cycles end
     */
    public static boolean isInstanceOf(Class<?> modelClass, Object inst, Set<Class<?>> visitedClasses) {
        if (modelClass.isInstance(inst)) {
            return true;
        }
        // Marks modelClass as visited before its descendants are walked. A class reached a second
        // time returns false, so a registration cycle ends instead of recursing forever.
        if (!visitedClasses.add(modelClass)) {
            return false;
        }
        Map<String, Class<?>> descendants = modelDescendants.get(modelClass);
        if (descendants != null) {
            for (Class<?> childType : descendants.values()) {
                if (isInstanceOf(childType, inst, visitedClasses)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registers the schemas of a oneOf/anyOf wrapper class.
     *
     * @param modelClass the wrapper model class
     * @param descendants map of schema name to class
     */
    public static void registerDescendants(Class<?> modelClass, Map<String, Class<?>> descendants) {
        // Replaces any earlier map for the same wrapper. The given map is kept as the value, so
        // later changes to it show in lookups.
        modelDescendants.put(modelClass, descendants);
    }
}
