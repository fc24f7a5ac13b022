// Stand-in for the IDE platform's MessageType: only what this project calls.
package com.intellij.openapi.ui

class MessageType private constructor(val name: String) {
  companion object {
    @JvmField
    val INFO = MessageType("INFO")

    @JvmField
    val WARNING = MessageType("WARNING")

    @JvmField
    val ERROR = MessageType("ERROR")
  }
}
