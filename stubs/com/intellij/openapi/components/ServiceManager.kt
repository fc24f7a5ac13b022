// Stand-in for the IDE platform's ServiceManager: only what this project calls.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

object ServiceManager {
  @JvmStatic
  fun <T> getService(serviceClass: Class<T>): T? = ApplicationManager.getApplication().getService(serviceClass)
}
