// Stand-in for the IDE platform's TextSearchContributor: only what this project calls.
package com.intellij.find.impl

class TextSearchContributor {
  companion object {
    class Factory
  }
}
