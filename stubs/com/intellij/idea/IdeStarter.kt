// Stand-in for the IDE platform's IdeStarter: only what this project calls.
// start() tells AppLifecycleListener subscribers the frame is about to be created and opens the
// project that the arguments name, through openProjectIfNeeded.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

open class IdeStarter : ApplicationStarter {
  override val isHeadless: Boolean get() = false

  open fun shouldRunFusStartUpMeasurer(): Boolean = false

  override suspend fun start(args: List<String>) {
    val app = ApplicationManager.getApplication()
    val publisher = app.messageBus.syncPublisher(AppLifecycleListener.TOPIC)
    publisher.appStarted()
    coroutineScope {
      openProjectIfNeeded(args, app, this, publisher)
    }
  }

  protected open suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
  }
}
