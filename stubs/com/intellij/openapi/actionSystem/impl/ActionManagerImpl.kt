// Part of the stand-in host: the actions and groups that plugin.xml declares, by id. A group's
// children are its nested actions, references and the actions added to it. Some of the platform's
// and the notebook plug-in's own actions are created on first request.
package com.intellij.openapi.actionSystem.impl

import com.intellij.idea.PluginXml
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.components.impl.Instantiator
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap
import org.w3c.dom.Element

class ActionManagerImpl : ActionManager() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  init {
    val additions = mutableListOf<Pair<String, String>>()
    for (element in PluginXml.get().actions()) PluginXml.children(element).forEach { register(it, null, additions) }
    for ((groupId, actionId) in additions) {
      (actions[groupId] as? DefaultActionGroup)?.add(actions.getValue(actionId))
    }
  }

  private fun register(element: Element, parent: DefaultActionGroup?, additions: MutableList<Pair<String, String>>) {
    val action: AnAction = when (element.tagName) {
      "action", "group" -> {
        val className = element.getAttribute("class")
        val action = when {
          className.isNotEmpty() -> Instantiator.create(Instantiator.loadClass(className), ApplicationManager.getApplication()) as AnAction
          else -> DefaultActionGroup()
        }
        if (element.hasAttribute("text")) action.templatePresentation.text = element.getAttribute("text")
        if (element.hasAttribute("description")) action.templatePresentation.description = element.getAttribute("description")
        if (element.hasAttribute("popup") && action is DefaultActionGroup) action.isPopup = element.getAttribute("popup").toBoolean()
        val id = element.getAttribute("id").ifEmpty { className }
        actions[id] = action
        for (child in PluginXml.children(element)) {
          // Only these child tags are read. Keyboard shortcuts, override texts, and the anchor and
          // relative-to-action of add-to-group are ignored, so an added action always goes last in
          // its group, whereas the platform honours them.
          when (child.tagName) {
            "add-to-group" -> additions.add(child.getAttribute("group-id") to id)
            "action", "group", "reference", "separator" -> register(child, action as? DefaultActionGroup, additions)
          }
        }
        action
      }
      "reference" -> actions[element.getAttribute("ref").ifEmpty { element.getAttribute("id") }] ?: return
      "separator" -> Separator.getInstance()
      else -> return
    }
    parent?.add(action)
  }

  override fun getAction(actionId: String): AnAction? = actions[actionId] ?: HOST_ACTIONS[actionId]?.let { className ->
    actions.computeIfAbsent(actionId) { Instantiator.create(Instantiator.loadClass(className), ApplicationManager.getApplication()) as AnAction }
  }

  private companion object {
    /** The platform's own actions that this project's code looks up by id. */
    val HOST_ACTIONS = mapOf(
      "StepInto" to "com.intellij.xdebugger.impl.actions.StepIntoAction",
      "OpenJupyterSettingsAction" to "com.intellij.jupyter.core.jupyter.settings.OpenJupyterSettingsAction",
      "JupyterDebugAction" to "com.intellij.jupyter.core.jupyter.actions.JupyterDebugAction",
    )
  }

  override fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  override fun registerAction(actionId: String, action: AnAction) {
    // This replaces any action already registered under this id, whereas the platform reports the
    // duplicate and keeps the first action.
    actions[actionId] = action
  }

  override fun unregisterAction(actionId: String) {
    actions.remove(actionId)
  }
}
