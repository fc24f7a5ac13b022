// Stand-in for the IDE platform's IconWithTextAction: only what this project calls. An action
// whose toolbar button shows its icon and its text.
package com.intellij.openapi.roots.ui.configuration.actions;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class IconWithTextAction extends AnAction {
}
