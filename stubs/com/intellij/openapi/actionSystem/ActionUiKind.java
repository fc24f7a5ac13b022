// Stand-in for the IDE platform's ActionUiKind: only what this project calls.
package com.intellij.openapi.actionSystem;

public interface ActionUiKind {
  ActionUiKind NONE = new ActionUiKind() { };
  ActionUiKind TOOLBAR = new ActionUiKind() { };
  ActionUiKind POPUP = new ActionUiKind() { };
}
