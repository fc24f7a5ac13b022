// Stand-in for the IDE platform's CustomActionsSchema: only what this project calls. Nothing is
// customized: a group is the one registered.
package com.intellij.ide.ui.customization

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction

class CustomActionsSchema {
  fun getCorrectedAction(id: String): AnAction? = ActionManager.getInstance().getAction(id)

  companion object {
    private val instance = CustomActionsSchema()

    @JvmStatic
    fun getInstance(): CustomActionsSchema = instance
  }
}
