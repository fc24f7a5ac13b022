// Stand-in for the IDE platform's CommonBundle: only what this project calls.
package com.intellij

object CommonBundle {
  @JvmStatic
  fun getCancelButtonText(): String = "Cancel"
}
