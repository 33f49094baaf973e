// Stand-in for the IDE's PropertiesComponent (trimmed in the core jar): application-wide string
// values, kept in memory for the session.
package com.intellij.ide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PropertiesComponent {
    private static final PropertiesComponent INSTANCE = new PropertiesComponent();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static PropertiesComponent getInstance() { return INSTANCE; }

    public String getValue(String name, String defaultValue) {
        return values.getOrDefault(name, defaultValue);
    }

    public void setValue(String name, String value) {
        if (value == null) values.remove(name);
        else values.put(name, value);
    }
}
