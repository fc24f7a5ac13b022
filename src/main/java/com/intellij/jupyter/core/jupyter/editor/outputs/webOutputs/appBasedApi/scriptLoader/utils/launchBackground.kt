package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs [block] off the calling thread, for as long as the application runs. */
fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job = ApplicationManager.getApplication().coroutineScope.launch(block = block)
