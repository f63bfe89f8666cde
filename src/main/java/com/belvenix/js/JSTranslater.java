/*
 * Turns JavaScript literals into Java values.
 */
package com.belvenix.js;

import com.google.gson.Gson;

/**
 * Parses JavaScript literals, with Gson's lenient parsing: single quotes and unquoted names pass.
 */
public class JSTranslater {
    private Gson gson = new Gson();

    /**
     * Returns the value of a JavaScript literal: a List for an array, a Map in the literal's
     * order for an object, a String, a Double, a Boolean or null.
     *
     * @param js the literal
     */
    public Object fromJS(String js) {
        return gson.fromJson(js, Object.class);
    }
}
