// Stand-in for the IDE's DataKey: a typed name for a value in a DataContext.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
    private final String name;

    private DataKey(String name) { this.name = name; }

    public static <T> DataKey<T> create(String name) { return new DataKey<>(name); }

    public String getName() { return name; }
}
