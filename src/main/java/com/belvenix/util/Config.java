/*
 * The settings of the tools, read from server.properties on the class path.
 */
package com.belvenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read once, when the class loads, from server.properties on the class path.
 */
public class Config {
    private static Properties props = new Properties();

    static {
        try (InputStream in = Config.class.getResourceAsStream("/server.properties")) {
            // Without the file every key is missing.
            if (in != null)
                props.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Returns the value of a key, or null when the key is missing.
     *
     * @param key the setting's name
     */
    public String getString(String key) {
        return props.getProperty(key);
    }
}
