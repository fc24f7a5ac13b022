// Stand-in for the IDE platform's localization annotations: only what this project calls.
package com.intellij.openapi.util

object NlsContexts {
  annotation class DialogTitle

  annotation class DialogMessage

  annotation class Button
}

object NlsActions {
  annotation class ActionText
}
