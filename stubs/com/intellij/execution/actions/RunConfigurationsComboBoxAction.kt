// Stand-in for the IDE platform's run configurations combo box: only what this project calls.
package com.intellij.execution.actions

import com.intellij.openapi.project.Project

object RunConfigurationsComboBoxAction {
  /** The "Current File" item is offered in every project. */
  @JvmStatic
  fun hasRunCurrentFileItem(project: Project): Boolean = true
}
