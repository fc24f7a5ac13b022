package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader.models

/** The kinds of messages that the web front end's widget script loader sends. */
@Suppress("EnumEntryName")
enum class ScriptLoaderMessageType { IPyWidgets_IsOnline, IPyWidgets_Ready, IPyWidgets_WidgetScriptSourceRequest, IPyWidgets_WidgetScriptSourceResponse }

/** A script loader message from the front end, with its payload. */
class FrontToBackScriptMessage(val payload: Map<String, Any?>)

/** The front end asks for the script of a widget module. */
data class SourceScriptRequest(val moduleName: String, val moduleVersion: String, val requestId: String)
