/*
 * Small conversions shared by the tools.
 */
package com.belvenix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions between arrays, lists and maps, and HTML escaping.
 */
public class DataTools {

    /**
     * Returns the elements of an array as a List, in the array's order.
     */
    public static List arrayToList(Object[] array) {
        return new ArrayList(Arrays.asList(array));
    }

    /**
     * Returns a Map from each element of the list to itself, in the list's order, or null for
     * a null list.
     */
    public static Map identityMap(List list) {
        if (list == null)
            return null;
        Map map = new LinkedHashMap();
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Object o = i.next();
            map.put(o, o);
        }
        return map;
    }

    /**
     * Escapes the characters that HTML and XML treat as markup.
     */
    public static String escapeHTML(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
