// Stand-in for the IDE platform's tool window contents: only what this project calls. A content
// is a tab; its manager holds the tabs of one tool window.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String) {
  var manager: ContentManager? = null

  val tabName: String
    get() = displayName
}

class ContentManager {
  val contents: MutableList<Content> = mutableListOf()
  private var selected: Content? = null

  fun getSelectedContent(): Content? = selected

  fun setSelectedContent(content: Content) {
    selected = content
  }

  fun addContent(content: Content) {
    contents += content
    content.manager = this
  }

  fun removeContent(content: Content, dispose: Boolean): Boolean {
    content.manager = null
    return contents.remove(content)
  }
}

class ContentFactory {
  fun createContent(component: JComponent, displayName: String, isLockable: Boolean): Content = Content(component, displayName)

  companion object {
    @JvmStatic
    fun getInstance(): ContentFactory = ContentFactory()
  }
}
