// Stand-in for the IDE's FileEditorManagerListener and its project topic.
package com.intellij.openapi.fileEditor;

import com.intellij.util.messages.Topic;

public interface FileEditorManagerListener {
    Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER =
            new Topic<>("file editor events", FileEditorManagerListener.class);

    default void selectionChanged(FileEditorManagerEvent event) {}
}
