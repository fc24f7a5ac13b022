// Stand-in for the IDE platform's AnActionButton: only what this project calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class AnActionButton extends AnAction {
}
