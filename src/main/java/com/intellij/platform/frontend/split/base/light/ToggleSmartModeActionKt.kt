/*
 * Runs one mode transition at a time, either at once or after a registry delay in seconds, and
 * drops requests that arrive meanwhile. A shared counter is the gate: the caller that moves it
 * from 0 to 1 proceeds.
 */
@file:JvmName("ToggleSmartModeActionKt")

package com.intellij.platform.frontend.split.base.light

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val transitionStarted = AtomicInteger(0)

internal fun CoroutineScope.enterSmartModeWithOrWithoutDelay(project: Project, url: String) {
  // compareAndExchange returns the value it saw, so a call made while the counter is 1 or 2 falls
  // to the else branch and only logs.
  if (transitionStarted.compareAndExchange(0, 1) == 0) {
    try {
      val delay = Registry.intValue("ijlight.light.to.rd.delay", 0)
      if (delay > 0) {
        // The increment to 2 lets the finally below drop the counter to 1 and the completion
        // handler drop it to 0, so the gate stays shut for the whole delay. With a delay of 0, the
        // counter goes from 1 to 0 within the call.
        val counterAfterStart = transitionStarted.incrementAndGet()
        val log = logger<CoroutineScope>()
        log.assertTrue(counterAfterStart == 2, "transitionStarted counter $counterAfterStart in not equal to 2 before starting coroutine")
        launch(Dispatchers.EDT) {
          delay(delay.seconds)
          enterSmartMode(project, url)
        }.invokeOnCompletion {
          val counterAfterFinish = transitionStarted.decrementAndGet()
          log.assertTrue(counterAfterFinish == 0, "transitionStarted counter $counterAfterFinish in not equal to 0 after end of coroutine")
        }
      }
      else {
        enterSmartMode(project, url)
      }
    }
    finally {
      // The 0..1 range allows either order of this decrement and the coroutine's completion
      // handler.
      val counterAfterFinish = transitionStarted.decrementAndGet()
      val log = logger<CoroutineScope>()
      log.assertTrue(counterAfterFinish in 0..1, "transitionStarted counter $counterAfterFinish not in [0..1] after end of method")
    }
  }
  else {
    val log = logger<CoroutineScope>()
    log.info("Ignoring toggle RD mode action, because another toggle action is already running (possibly, with a delay)")
  }
}

private fun enterSmartMode(project: Project, url: String) {
  LightProjectUtil.ensureFrontendConnectionPluginIsLoaded(project)
  val connectionService = service<LightModeConnectionService>()
  // URI.create throws IllegalArgumentException on a malformed string; the TcpLink dialog's validator
  // lets only well-formed text through.
  connectionService.connectToHost(project, URI.create(url))
}
