package com.tellelor.util;

import com.tellelor.dictionary.DictionaryNode;

/**
 * Loads classes by name and checks that they are of the expected type.
 */
public class ReflectionUtil {

    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(String className, Class<T> type) throws Exception {
        Class<?> result = Class.forName(className.trim());
        if (!type.isAssignableFrom(result)) {
            throw new Exception("Class '" + className + "' should be an instance of " + type.getName());
        }
        return (Class<T>) result;
    }

    /**
     * Loads the class named by the node's value.
     */
    public static <T> Class<T> loadClass(DictionaryNode node, Class<T> type) throws Exception {
        if (node == null || node.getValue() == null || node.getValue().trim().isEmpty()) {
            throw new Exception("Class name is not declared" + (node == null ? "" : ", at " + node.getTrace()));
        }
        return loadClass(node.getValue(), type);
    }
}
