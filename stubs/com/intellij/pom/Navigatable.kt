// Stand-in for the IDE platform's Navigatable: only what this project calls.
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)
}
