// Stand-in for the IDE platform's toolbar and its buttons: only what this project calls. Updating
// the toolbar updates each child of its group against the target component's data and shows a
// button for each visible one (with its text when the action asks for it). Nothing is drawn.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel

open class ActionButton(val action: AnAction, val presentation: Presentation) : JComponent() {
  constructor(action: AnAction, presentation: Presentation, place: String, minimumSize: Dimension) : this(action, presentation)
}

class ActionButtonWithText(action: AnAction, presentation: Presentation) : ActionButton(action, presentation)

class ActionToolbarImpl(private val place: String, private val group: ActionGroup) : ActionToolbar {
  private val component = JPanel()
  private var targetComponent: JComponent? = null

  override fun getComponent(): JComponent = component

  override fun getTargetComponent(): JComponent? = targetComponent

  override fun setTargetComponent(component: JComponent?) {
    targetComponent = component
  }

  override fun updateActionsAsync() {
    val dataContext = targetComponent as? DataContext ?: DataContext.EMPTY_CONTEXT
    component.removeAll()
    for (action in group.getChildren(null)) {
      val event = AnActionEvent.createFromDataContext(place, action.templatePresentation.clone(), dataContext)
      action.update(event)
      val presentation = event.presentation
      if (!presentation.isVisible) continue
      component.add(if (presentation.getClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR) == true) ActionButtonWithText(action, presentation)
                    else ActionButton(action, presentation))
    }
  }
}
