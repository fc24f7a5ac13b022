/*
 * Keeps the default file type manager behavior, except that no file is ever reported as ignored.
 */
package com.intellij.platform.frontend.split.base.fileTypes

import com.intellij.openapi.fileTypes.impl.FileTypeManagerImpl
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

internal class ThinClientFileTypeManager(coroutineScope: CoroutineScope) : FileTypeManagerImpl(coroutineScope) {
  override fun isFileIgnored(file: VirtualFile): Boolean = false
}
