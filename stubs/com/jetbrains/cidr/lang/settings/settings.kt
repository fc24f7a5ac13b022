// Stand-in for the C++ language plug-in's new-file settings: only what this project calls. A pair
// of source and header extensions, and how file names are styled.
package com.jetbrains.cidr.lang.settings

enum class NamingConventionStyle { NONE }

class FileExtensionPair(
  @JvmField val mySourceExt: String,
  @JvmField val myHeaderExt: String,
  @JvmField val myFileNamingConvention: NamingConventionStyle,
)
