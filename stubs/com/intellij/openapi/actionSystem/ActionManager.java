// Stand-in for the IDE's ActionManager: the actions the host registered by id.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();

    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    public static ActionManager getInstance() { return INSTANCE; }

    public AnAction getAction(String id) { return actions.get(id); }

    public void registerAction(String id, AnAction action) { actions.put(id, action); }
}
