// Stand-in for the collaboration session's remote carets: only what this project calls. No session
// runs here: a project's remote carets are those added to `carets`.
package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import java.util.concurrent.CopyOnWriteArrayList

/** Another user's caret in an editor of this IDE. */
class RemoteCaret(val editor: EditorEx, val user: RdUserModel, val offset: Int) {
  val isValid: Boolean
    get() = offset <= editor.document.textLength
}

@Service(Service.Level.PROJECT)
class RemoteCaretHighlighterService {
  val carets: MutableList<RemoteCaret> = CopyOnWriteArrayList()

  fun findRemoteCaret(offset: Int, editor: Editor): RemoteCaret? = carets.firstOrNull { it.editor == editor && it.offset == offset && it.isValid }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RemoteCaretHighlighterService = project.service()
  }
}
