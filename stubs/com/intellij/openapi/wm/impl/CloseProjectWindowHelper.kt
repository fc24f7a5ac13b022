// Stand-in for the IDE platform's CloseProjectWindowHelper: only what this project calls.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.util.Key

object CloseProjectWindowHelper {
  /** False on a project: closing its window does not show the welcome frame. */
  @JvmField
  val SHOW_WELCOME_FRAME_FOR_PROJECT: Key<Boolean> = Key.create("CloseProjectWindowHelper.SHOW_WELCOME_FRAME_FOR_PROJECT")
}
