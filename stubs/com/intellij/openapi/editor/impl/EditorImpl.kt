// Part of the stand-in host: an editor showing a document; nothing is drawn.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

open class EditorImpl(private val document: Document, private val project: Project?) : UserDataHolderBase(), Editor {
  override fun getDocument(): Document = document

  override fun getProject(): Project? = project
}
