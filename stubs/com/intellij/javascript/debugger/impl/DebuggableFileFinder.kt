// Stand-in for the JavaScript debugger's DebuggableFileFinder: only what this project calls. A
// local file is served under its own file URL.
package com.intellij.javascript.debugger.impl

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.javascript.debugger.Urls

open class DebuggableFileFinder {
  open fun getRemoteUrl(file: VirtualFile): String = file.url

  open fun findFile(url: String): VirtualFile? =
    Urls.newFromEncoded(url).toDecodedForm(true).takeIf { it.startsWith("file://") }?.let { LocalFileSystem.getInstance().findFileByPath(it.removePrefix("file://")) }
}
