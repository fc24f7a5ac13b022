// Stand-in for the IDE platform's DumbAwareToggleAction: only what this project calls.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.ToggleAction;

public abstract class DumbAwareToggleAction extends ToggleAction implements DumbAware {
}
