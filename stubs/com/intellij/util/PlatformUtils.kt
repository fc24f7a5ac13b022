// Stand-in for the IDE platform's PlatformUtils: only what this project calls. The platform prefix
// is the system property idea.platform.prefix, by default Python (the stand-in IDE is a Python IDE).
// The stand-in is a free edition: the paid editions' checks answer "not paid".
package com.intellij.util

object PlatformUtils {
  @JvmStatic
  fun getPlatformPrefix(): String = System.getProperty("idea.platform.prefix", "Python")

  @JvmStatic
  fun isPyCharm(): Boolean = getPlatformPrefix().startsWith("Python") || getPlatformPrefix().startsWith("PyCharm")

  /** No paid edition runs here (there is no licence), whatever the prefix. */
  @JvmStatic
  fun isIdeaUltimate(): Boolean = false

  @JvmStatic
  fun isPyCharmPro(): Boolean = false

  @JvmStatic
  fun isCommunityEdition(): Boolean = true

  @JvmStatic
  fun isRubyMine(): Boolean = getPlatformPrefix() == "Ruby"

  @JvmStatic
  fun isWebStorm(): Boolean = getPlatformPrefix() == "WebStorm"

  @JvmStatic
  fun isPhpStorm(): Boolean = getPlatformPrefix() == "PhpStorm"

  @JvmStatic
  fun isCLion(): Boolean = getPlatformPrefix() == "CLion"

  @JvmStatic
  fun isDataGrip(): Boolean = getPlatformPrefix() == "DataGrip"

  @JvmStatic
  fun isRider(): Boolean = getPlatformPrefix() == "Rider"

  @JvmStatic
  fun isGoIde(): Boolean = getPlatformPrefix() == "GoLand"

  @JvmStatic
  fun isRustRover(): Boolean = getPlatformPrefix() == "RustRover"
}
