/*
 * Attaches a clickable link to Python debugger value nodes that opens the value as an image.
 * provideHyperlink builds a link only when the Ultimate plugin is not disabled and
 * canShowAsImageForValue accepts the value; otherwise it returns null, so the node shows no link.
 * The click handler resolves the project from the clicked component and delegates to
 * PyShowAsImageHelper.openImage.
 */
package com.intellij.jupyter.py.showAsImage.backend.debugger

import com.intellij.ide.DataManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.jupyter.py.showAsImage.backend.ShowAsImageBackendMessagesBundle
import com.intellij.jupyter.py.showAsImage.backend.utils.PyShowAsImageHelper
import com.intellij.jupyter.py.showAsImage.backend.utils.canShowAsImageForValue
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeEx
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebugValueAdditionalHyperlinkProvider
import com.jetbrains.python.debugger.PyXDebugValue
import java.awt.event.MouseEvent

internal class PyShowAsImageHyperlinkProvider : PyDebugValueAdditionalHyperlinkProvider {
  override fun provideHyperlink(debugValue: PyDebugValue, valueNode: XValueNodeEx): XDebuggerTreeNodeHyperlink? {
    if (!PluginManagerCore.isDisabled(PluginManagerCore.ULTIMATE_PLUGIN_ID) && canShowAsImageForValue(debugValue)) {
      return createViewAsImageHyperlink(debugValue, valueNode)
    }
    return null
  }

  private fun createViewAsImageHyperlink(debugValue: PyDebugValue, valueNode: XValueNodeEx): XDebuggerTreeNodeHyperlink {
    val linkText = ShowAsImageBackendMessagesBundle.message("pydev.view.as.image")
    return object : XDebuggerTreeNodeHyperlink(linkText) {
      override fun onClick(event: MouseEvent) {
        // The project comes from the data context of the clicked component; without one the click
        // does nothing.
        val project = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(event.component)) ?: return
        // The container is read from the node at click time, not captured when the link was built,
        // and the image is opened with ActionPlaces.UNKNOWN as its place.
        val value = valueNode.valueContainer as? PyXDebugValue ?: return
        PyShowAsImageHelper.openImage(project, value, ActionPlaces.UNKNOWN)
      }
    }
  }
}
