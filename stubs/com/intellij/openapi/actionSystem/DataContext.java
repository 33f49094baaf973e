// Stand-in for the IDE's DataContext: where an action finds the project, editor and file.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    Object getData(String dataId);

    @SuppressWarnings("unchecked")
    default <T> T getData(DataKey<T> key) { return (T) getData(key.getName()); }
}
