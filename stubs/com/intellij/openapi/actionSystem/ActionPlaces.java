// Stand-in for the IDE's ActionPlaces: names of the places an action is invoked from.
package com.intellij.openapi.actionSystem;

public final class ActionPlaces {
    private ActionPlaces() {}

    public static final String EDITOR_POPUP = "EditorPopup";
}
