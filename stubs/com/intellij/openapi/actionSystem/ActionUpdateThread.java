// Stand-in for the IDE platform's ActionUpdateThread: only what this project calls.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread { BGT, EDT }
