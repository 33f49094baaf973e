// Stand-in for the IDE's SimpleDataContext: a data context built from given values.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;

import java.util.HashMap;
import java.util.Map;

public final class SimpleDataContext {
    private SimpleDataContext() {}

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public <T> Builder add(DataKey<T> key, T value) {
            if (value != null) values.put(key.getName(), value);
            return this;
        }

        public DataContext build() {
            Map<String, Object> copy = new HashMap<>(values);
            // Unlike the IDE's builder, which can take a parent context, this one has none, so any
            // key not added reads as null.
            return copy::get;
        }
    }
}
