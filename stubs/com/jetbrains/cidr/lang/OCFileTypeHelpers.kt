// Stand-in for the C++ language plug-in's OCFileTypeHelpers: only what this project calls.
package com.jetbrains.cidr.lang

object OCFileTypeHelpers {
  @JvmStatic
  fun isSourceFile(fileName: String): Boolean = fileName.substringAfterLast('.', "") in setOf("c", "cc", "cpp", "cxx", "c++", "m", "mm")

  @JvmStatic
  fun isHeaderFile(fileName: String): Boolean = fileName.substringAfterLast('.', "") in setOf("h", "hh", "hpp", "hxx", "h++")
}
