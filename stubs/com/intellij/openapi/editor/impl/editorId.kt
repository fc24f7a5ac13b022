// Stand-in for the IDE platform's EditorId: only what this project calls. Each editor gets a number
// on first request.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicLong

data class EditorId(val value: Long)

private val EDITOR_ID_KEY = Key.create<EditorId>("EditorId")
private val lastId = AtomicLong()

fun Editor.editorId(): EditorId = getUserData(EDITOR_ID_KEY) ?: EditorId(lastId.incrementAndGet()).also { putUserData(EDITOR_ID_KEY, it) }
