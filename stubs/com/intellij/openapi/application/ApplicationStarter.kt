// Stand-in for the IDE platform's ApplicationStarter: only what this project calls.
// Registered in plugin.xml as <appStarter id="..."/>; the launcher runs the one whose id is its
// first argument.
package com.intellij.openapi.application

interface ApplicationStarter {
  val isHeadless: Boolean get() = true

  suspend fun start(args: List<String>)
}
