// Stand-in for the IDE's RoamingType: whether a storage file follows the user's settings sync.
package com.intellij.openapi.components;

public enum RoamingType { DEFAULT, DISABLED }
