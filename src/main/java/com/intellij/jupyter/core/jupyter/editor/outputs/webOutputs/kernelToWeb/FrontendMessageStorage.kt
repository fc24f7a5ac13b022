package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.kernelToWeb

/**
 * The ids of kernel requests that the web front end made, so that their replies go back to it.
 * Holds at most [capacity] ids; one more clears it.
 */
class FrontendMessageStorage(private val capacity: Int = 10_000) {
  private val messageIds = HashMap<String, Boolean>()

  @Synchronized
  fun contains(messageId: String): Boolean = messageIds.containsKey(messageId)

  /** Returns true when the storage was full and was cleared first. */
  @Synchronized
  fun put(messageId: String, insertMessageId: Boolean): Boolean {
    val overflow = messageIds.size >= capacity
    if (overflow) messageIds.clear()
    messageIds[messageId] = insertMessageId
    return overflow
  }
}
