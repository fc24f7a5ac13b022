package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope

/**
 * The notebook plug-in's coroutine scope, which lives as long as the application.
 */
@Service
class JupyterCoroutine(private val coroutineScope: CoroutineScope) {
  companion object Utils {
    val scope: CoroutineScope get() = service<JupyterCoroutine>().coroutineScope
  }
}
