// Stand-in for the IDE platform's inline completion events: only what this project calls. The
// host's inline completion publishes each event to the listeners of InlineCompletionEventAdapter.TOPIC
// (plugin.xml listeners under that topic).
package com.intellij.codeInsight.inline.completion

import com.intellij.util.messages.Topic

class InlineCompletionElement(val text: String)

sealed class InlineCompletionEventType {
  /** A proposal was shown in the editor. */
  class Show(val element: InlineCompletionElement) : InlineCompletionEventType()
}

interface InlineCompletionEventAdapter {
  fun onShow(event: InlineCompletionEventType.Show) {}

  companion object {
    @JvmField
    val TOPIC: Topic<InlineCompletionEventAdapter> = Topic(InlineCompletionEventAdapter::class.java)
  }
}
