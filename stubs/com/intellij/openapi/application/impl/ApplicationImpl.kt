// Part of the stand-in host: the application. Headless when AWT is; unit-test mode when the
// system property idea.is.unit.test is true. The EDT is Swing's event thread.
package com.intellij.openapi.application.impl

import com.intellij.idea.PluginXml
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.util.Computable
import java.awt.GraphicsEnvironment
import java.util.concurrent.Executors
import javax.swing.SwingUtilities

class ApplicationImpl : ComponentManagerImpl(null), Application {
  override val level: Service.Level get() = Service.Level.APP
  private val pool = Executors.newCachedThreadPool { Thread(it, "ApplicationImpl pooled thread").apply { isDaemon = true } }

  init {
    ApplicationManager.setApplication(this)
    registerPluginXml(PluginXml.get())
  }

  override fun isHeadlessEnvironment(): Boolean = GraphicsEnvironment.isHeadless()

  override fun isUnitTestMode(): Boolean = System.getProperty("idea.is.unit.test").toBoolean()

  override fun isInternal(): Boolean = System.getProperty("idea.is.internal").toBoolean()

  override fun isDispatchThread(): Boolean = SwingUtilities.isEventDispatchThread()

  override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  }

  override fun executeOnPooledThread(runnable: Runnable) {
    pool.execute(runnable)
  }

  /**
   * Read and write actions run the block at once on the calling thread with no lock, whereas the
   * platform takes the read or write lock first.
   */
  override fun runReadAction(runnable: Runnable) = runnable.run()

  override fun <T : Any?> runReadAction(computation: Computable<T>): T = computation.compute()

  override fun runWriteAction(runnable: Runnable) = runnable.run()

  override fun <T : Any?> runWriteAction(computation: Computable<T>): T = computation.compute()

  override fun assertIsDispatchThread() {
    check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }
  }

  override fun dispose() {
    super.dispose()
    pool.shutdownNow()
  }
}
