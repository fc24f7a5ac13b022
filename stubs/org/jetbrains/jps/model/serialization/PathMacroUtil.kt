// Stand-in for the IDE platform's PathMacroUtil: only what this project calls.
package org.jetbrains.jps.model.serialization

object PathMacroUtil {
  @JvmStatic
  fun getUserHomePath(): String = System.getProperty("user.home")
}
