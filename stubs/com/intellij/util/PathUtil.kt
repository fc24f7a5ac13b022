// Stand-in for the IDE platform's PathUtil: only what this project calls.
package com.intellij.util

import java.io.File

object PathUtil {
  @JvmStatic
  fun makeFileName(name: String, extension: String?): String = if (extension.isNullOrEmpty()) name else "$name.$extension"

  @JvmStatic
  fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  @JvmStatic
  fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar).replace('\\', File.separatorChar)

  /**
   * A trailing slash gives an empty name here, whereas the platform's version skips a trailing
   * separator first.
   */
  @JvmStatic
  fun getFileName(path: String): String = path.substring(path.replace('\\', '/').lastIndexOf('/') + 1)
}
