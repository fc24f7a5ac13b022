// Stand-in for the IDE platform's ApplicationInitializedListener: only what this project calls.
// Registered as <applicationInitializedListener implementation="..."/>; the launcher runs each
// once the application is created.
package com.intellij.ide

interface ApplicationInitializedListener {
  suspend fun execute()
}
