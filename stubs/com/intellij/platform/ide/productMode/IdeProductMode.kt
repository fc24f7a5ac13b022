// Stand-in for the IDE platform's IdeProductMode: only what this project calls. The mode is the
// system property intellij.platform.product.mode: "frontend" for the split mode's frontend.
package com.intellij.platform.ide.productMode

object IdeProductMode {
  @JvmStatic
  fun isFrontend(): Boolean = System.getProperty("intellij.platform.product.mode") == "frontend"
}
