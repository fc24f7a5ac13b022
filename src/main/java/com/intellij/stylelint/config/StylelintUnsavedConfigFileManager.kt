package com.intellij.stylelint.config

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

/** Stylelint reads its configuration from disk, so an on-the-fly run waits until the edited configuration files are saved. */
@Service(Service.Level.PROJECT)
class StylelintUnsavedConfigFileManager {
  /** True when none of the files has unsaved changes; else asks to save them and gives false. */
  fun requestSaveIfNeeded(configs: Collection<VirtualFile>): Boolean {
    val documentManager = FileDocumentManager.getInstance()
    if (configs.none(documentManager::isFileModified)) return true
    ApplicationManager.getApplication().invokeLater { documentManager.saveAllDocuments() }
    return false
  }
}
