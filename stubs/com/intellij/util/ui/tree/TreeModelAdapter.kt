// Stand-in for the IDE platform's TreeModelAdapter: only what this project calls. Every model
// event goes to one handler with its event and kind.
package com.intellij.util.ui.tree

import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener

object TreeModelAdapter {
  enum class EventType { StructureChanged, NodesChanged, NodesInserted, NodesRemoved }

  @JvmStatic
  fun create(handler: (TreeModelEvent, EventType) -> Unit): TreeModelListener = object : TreeModelListener {
    override fun treeNodesChanged(e: TreeModelEvent) = handler(e, EventType.NodesChanged)
    override fun treeNodesInserted(e: TreeModelEvent) = handler(e, EventType.NodesInserted)
    override fun treeNodesRemoved(e: TreeModelEvent) = handler(e, EventType.NodesRemoved)
    override fun treeStructureChanged(e: TreeModelEvent) = handler(e, EventType.StructureChanged)
  }
}
