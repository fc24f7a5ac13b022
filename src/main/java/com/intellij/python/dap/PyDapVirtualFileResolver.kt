package com.intellij.python.dap

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.DefaultDapVirtualFileResolver
import java.nio.file.InvalidPathException

/**
 * Resolves file paths to virtual files, returning null for paths that are rejected
 * with [java.nio.file.InvalidPathException].
 */
class PyDapVirtualFileResolver : DefaultDapVirtualFileResolver() {
  override fun resolve(path: String): VirtualFile? {
    return try {
      super.resolve(path)
    }
    catch (e: InvalidPathException) {
      null
    }
  }
}
