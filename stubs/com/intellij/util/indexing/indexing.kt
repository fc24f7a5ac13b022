// Stand-in for the IDE platform's index extension points: only what this project calls.
package com.intellij.util.indexing

import com.intellij.openapi.extensions.ExtensionPointName

abstract class FileBasedIndexExtension<K, V> {
  companion object {
    @JvmField
    val EXTENSION_POINT_NAME: ExtensionPointName<FileBasedIndexExtension<*, *>> = ExtensionPointName("com.intellij.fileBasedIndex")
  }
}

abstract class IndexableSetContributor {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<IndexableSetContributor> = ExtensionPointName("com.intellij.indexedRootsProvider")
  }
}
